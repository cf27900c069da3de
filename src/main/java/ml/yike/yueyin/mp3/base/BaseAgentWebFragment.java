/*
 * Builds the AgentWeb page once the fragment's view exists. It asks the subclass for the
 * container, the WebViewClient and the start URL at that moment, so all three must be ready by
 * then. The page fills its parent (-1 is MATCH_PARENT) and shows AgentWeb's default progress
 * indicator.
 */
package ml.yike.yueyin.mp3.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

/**
 * A screen around one web page: the subclass names where the page goes, its client and its URL.
 */
public abstract class BaseAgentWebFragment extends Fragment {
    /**
     * Null until onViewCreated runs, so subclasses must not use it earlier.
     */
    protected AgentWeb mAgentWeb;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(getAgentWebParent(), new FrameLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .setWebViewClient(getWebViewClient())
                .createAgentWeb()
                .ready()
                .go(getUrl());
    }

    protected abstract ViewGroup getAgentWebParent();

    protected abstract WebViewClient getWebViewClient();

    protected abstract String getUrl();
}
