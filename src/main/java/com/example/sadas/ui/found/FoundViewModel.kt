package com.example.sadas.ui.found

import com.example.sadas.base.TemplateListViewModel

/** The discover tab's cards. */
class FoundViewModel : TemplateListViewModel()
