package com.norteren.ab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

public class AdvancedWebView extends WebView {
    private boolean useConsole = true;
    private boolean useLog = false;

    public AdvancedWebView(Context context) {
        this(context, null);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                String text = message.sourceId() + ":" + message.lineNumber() + " " + message.message();
                if (useConsole) System.out.println(text);
                if (useLog) Log.i("AdvancedWebView", text);
                return useConsole || useLog;
            }
        });
    }

    public void setUseConsole(boolean useConsole) {
        this.useConsole = useConsole;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    public void setStartURL(String url) {
        loadUrl(url);
    }

    public void fireEvent(String name, String detailJson) {
        evaluateJavascript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                + ", {detail: " + detailJson + "}));", null);
    }
}
