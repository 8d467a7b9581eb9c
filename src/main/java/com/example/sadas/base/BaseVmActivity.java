package com.example.sadas.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.example.sadas.R;
import com.example.sadas.loadsir.PageStates;
import com.gyf.immersionbar.ImmersionBar;
import com.kingja.loadsir.core.LoadService;

/**
 * Base of the app's screens: inflates {@link #layoutRes()}, creates the view model, then runs
 * initView, initListener, initObserver and initData in that order. The view model's
 * loadContentStatus drives the page state over {@link #providePageStateContainer()}, whose error
 * page retries through {@link #pageStateErrorRetryAction()}.
 * Written in Java so that callers may use both {@code pageInTime} and {@code getPageInTime()}.
 */
public abstract class BaseVmActivity<VM extends BaseViewModel> extends AppCompatActivity {

    public VM mViewModel;
    private long pageInTime;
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

    /** true: the view model's pageLoadingShow shows a loading overlay over the whole page. */
    public boolean needInjectLoadingView() {
        return false;
    }

    @Nullable
    public View providePageStateContainer() {
        return null;
    }

    public void pageStateErrorRetryAction() {
    }

    /** Called each time the page state becomes SUCCESS. */
    public void onPageLoadSuccess() {
    }

    public long getPageInTime() {
        return pageInTime;
    }

    public void changeStatusBarDarkMode(boolean dark) {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(dark).init();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes());
        mViewModel = new ViewModelProvider(this).get(viewModelClass());
        initView();
        initListener();
        initObserver();
        View container = providePageStateContainer();
        if (container != null) {
            loadSirService = PageStates.register(container, v -> pageStateErrorRetryAction());
        }
        mViewModel.getLoadContentStatus().observe(this, status -> {
            if (loadSirService != null) PageStates.show(loadSirService, status);
            if (status == com.example.sadas.loadsir.LoadContentStatus.SUCCESS) onPageLoadSuccess();
        });
        if (needInjectLoadingView()) {
            mViewModel.getPageLoadingShow().observe(this, this::showLoadingView);
        }
        initData();
    }

    private void showLoadingView(Boolean show) {
        if (loadingView == null) {
            ViewGroup content = findViewById(android.R.id.content);
            loadingView = getLayoutInflater().inflate(R.layout.layout_page_loading, content, false);
            loadingView.setClickable(true);
            content.addView(loadingView);
        }
        loadingView.setVisibility(Boolean.TRUE.equals(show) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageInTime = System.currentTimeMillis();
    }
}
