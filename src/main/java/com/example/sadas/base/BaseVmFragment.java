package com.example.sadas.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.example.sadas.R;
import com.example.sadas.loadsir.LoadContentStatus;
import com.example.sadas.loadsir.PageStates;
import com.kingja.loadsir.core.LoadService;

/**
 * Base of the app's fragments: inflates {@link #layoutRes()}; once the view exists it creates
 * the view model and runs initView, initListener, initObserver and initPageState. initData runs
 * on the first resume (lazy load: a pager page loads when it is first shown).
 * Written in Java so that callers may use both the property and the getter/setter forms of
 * pageInTime and loadSirService.
 */
public abstract class BaseVmFragment<VM extends BaseViewModel> extends Fragment {

    public VM mViewModel;
    private long pageInTime;
    private boolean lazyLoaded;
    private LoadService<?> loadSirService;
    private View loadingView;

    public abstract int layoutRes();

    public abstract Class<VM> viewModelClass();

    public void initView() {
    }

    public void initListener() {
    }

    public void initObserver() {
    }

    public void initData() {
    }

    public boolean needInjectLoadingView() {
        return false;
    }

    @Nullable
    public View providePageStateContainer() {
        return null;
    }

    public void pageStateErrorRetryAction() {
    }

    public void onPageLoadSuccess() {
    }

    /** Registers the page-state service over the state container. */
    public void initPageState() {
        View container = providePageStateContainer();
        if (container != null) {
            loadSirService = PageStates.register(container, v -> pageStateErrorRetryAction());
        }
    }

    /** false until the view exists. */
    public boolean isViewModelInitialized() {
        return mViewModel != null;
    }

    public long getPageInTime() {
        return pageInTime;
    }

    /** true once the first resume has run initData. */
    public boolean getLazyLoaded() {
        return lazyLoaded;
    }

    @Nullable
    public LoadService<?> getLoadSirService() {
        return loadSirService;
    }

    public void setLoadSirService(@Nullable LoadService<?> loadSirService) {
        this.loadSirService = loadSirService;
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
        initObserver();
        initPageState();
        mViewModel.getLoadContentStatus().observe(getViewLifecycleOwner(), status -> {
            if (loadSirService != null) PageStates.show(loadSirService, status);
            if (status == LoadContentStatus.SUCCESS) onPageLoadSuccess();
        });
        if (needInjectLoadingView()) {
            mViewModel.getPageLoadingShow().observe(getViewLifecycleOwner(), this::showLoadingView);
        }
    }

    private void showLoadingView(Boolean show) {
        View root = getView();
        if (!(root instanceof ViewGroup)) return;
        if (loadingView == null) {
            loadingView = getLayoutInflater().inflate(R.layout.layout_page_loading, (ViewGroup) root, false);
            loadingView.setClickable(true);
            ((ViewGroup) root).addView(loadingView);
        }
        loadingView.setVisibility(Boolean.TRUE.equals(show) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        pageInTime = System.currentTimeMillis();
        if (!lazyLoaded) {
            lazyLoaded = true;
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingView = null;
    }
}
