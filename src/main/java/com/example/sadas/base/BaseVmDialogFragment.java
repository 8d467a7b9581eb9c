/*
 * Gives dialog subclasses a fixed setup order. The layout is inflated in onCreateView, then
 * onViewCreated gets the view model before initView and initListener run, so both can use
 * mViewModel and the views. Each start clears the window background.
 */
package com.example.sadas.base;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Base of the app's dialog fragments: a borderless dialog with a transparent window that inflates
 * {@link #layoutRes()}, creates the view model and runs initView and initListener once the view exists.
 */
public abstract class BaseVmDialogFragment<VM extends BaseViewModel> extends DialogFragment {

    /**
     * Null until onViewCreated. The provider is scoped to this fragment, so the same instance
     * comes back after a configuration change.
     */
    public VM mViewModel;

    public abstract int layoutRes();

    public abstract Class<VM> viewModelClass();

    public void initView() {
    }

    public void initListener() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; STYLE_NO_TITLE only removes the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutRes(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewModel = new ViewModelProvider(this).get(viewModelClass());
        initView();
        initListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is done in onStart because the dialog window exists only by then. getDialog() is
        // null when the fragment is not shown as a dialog.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
