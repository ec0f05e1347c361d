package com.valteren.client.platform;

/**
 * 平台适配入口：入口类启动时装入加载器、客户端、网络三层适配，其余代码只经由这里访问游戏。
 */
public final class Platform {

    private static volatile LoaderApi loader;
    private static volatile ClientApi client;
    private static volatile NetApi net;

    private Platform() {
    }

    /** 由入口类在客户端初始化时调用一次。 */
    public static void install(LoaderApi loaderApi, ClientApi clientApi, NetApi netApi) {
        loader = loaderApi;
        client = clientApi;
        net = netApi;
    }

    public static LoaderApi loader() {
        return loader;
    }

    public static ClientApi client() {
        return client;
    }

    public static NetApi net() {
        return net;
    }
}
