/*
 * Sends each request through a list of base hosts, starting at a remembered index and moving
 * forward until one answers with a status below 400 or above 600. Subclasses supply the hosts,
 * optional status codes that trigger a refresh, a hook run before each send, and whether the start
 * index is random. Before use, each host may be swapped for the result of an Rdns lookup. Rdns
 * reloads its server list when the last host was used, a listed code arrives, or every host
 * failed.
 */
package me.ew.rdns.lib.intercept;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomUtils;

/**
 * Host切换Interceptor
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BaseHostSwitchInterceptor implements Interceptor {

    private List<String> mHosts;
    private List<String> externalCodeList;

    /**
     * 当前请求的Host索引
     */
    private volatile int hostIndex = 0;

    public BaseHostSwitchInterceptor() {
        init();
    }

    private void init() {
        mHosts = new ArrayList<>();
        externalCodeList = addExternalCode();
        List<String> hosts = onAddHosts();
        if (hosts != null) {
            mHosts.addAll(hosts);
        }
        // Must run after the hosts are added, since a random index depends on the list size.
        hostIndex = initServerIndex();
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder newBuilder = request.newBuilder();
        String query = request.url().encodedQuery();
        String path = request.url().encodedPath() + (query == null ? "" : "?" + query);
        Response response = null;
        // Never wraps, so hosts before hostIndex are not tried for this request.
        for (int i = hostIndex; i < mHosts.size(); i++) {
            String host = mHosts.get(i);
            String tempHost = Rdns.getInstance().lookupRpl(host);
            // An empty lookup result keeps the configured host.
            host = TextUtils.isEmpty(tempHost) ? host : tempHost;
            try {
                Request realRequest = newBuilder.url(host + path).build();
                onPreProcess(realRequest);
                Response previous = response;
                response = chain.proceed(realRequest);
                // The earlier response is closed only once a new one exists, so if every host
                // gives 4xx/5xx the last one is returned.
                if (previous != null) {
                    previous.close();
                }
                // Later requests start from the last host that answered.
                hostIndex = i;
                if (response != null && (response.code() < 400 || response.code() > 600)) {
                    break;
                }
            } catch (IOException e) {
                // The response from an earlier host is kept and the next host is tried.
                e.printStackTrace();
            }

        }

        // Update RDNS library
        if (hostIndex == mHosts.size() - 1 || externalCodeList != null && response != null && externalCodeList.contains(String.valueOf(response.code()))) {
            Rdns.getInstance().loadRDnsFromServer();
        }

        if (response == null) {
            // Reached only when every attempted host threw.
            hostIndex = initServerIndex();
            Rdns.getInstance().loadRDnsFromServer();
            throw new ConnectException();
        }

        return response;
    }

    /**
     * 增加Host
     */
    protected abstract List<String> onAddHosts();

    /**
     * Add HTTP return status codes, when an external code is received the RDNS library
     * will attempt to update the server list.
     */
    protected List<String> addExternalCode() {
        return null;
    }

    /**
     * 请求拦截器内自定义处理
     */
    protected abstract void onPreProcess(Request request);

    /**
     * 获取当前HOST
     */
    final String getHost() {
        try {
            // An empty list or out-of-range index ends here and yields null.
            return mHosts.get(hostIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取当前HOST索引
     */
    final int getHostIndex() {
        return hostIndex;
    }

    /**
     * 初始化Host索引为随机或者默认为0
     */
    protected boolean randomServerIndex() {
        return false;
    }

    private int initServerIndex() {
        // A random index falls in the range from 0 up to, but not including, the host count.
        return randomServerIndex() ? RandomUtils.nextInt(0, mHosts.size()) : 0;
    }

}
