package com.valteren.client.collect;

import com.valteren.client.util.Log;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 采集网卡信息（名称、MAC、是否虚拟、是否为连服务器所用的主网卡、IP 地址）。
 *
 * <p>主网卡由 {@link #warmRoute(String)} 在后台算出：解析服务器地址，找出通往它的本机地址。
 * {@link #collectNetwork(String)} 只读取这份缓存，从不等待解析。
 */
public final class HardwareCollector {

    /** 求出口地址时 connect 用的端口（Minecraft 默认端口）。 */
    private static final int DEFAULT_PORT = 25565;

    /** 虚拟网卡的接口名前缀（Linux / macOS）。 */
    private static final String[] VIRTUAL_NAME_PREFIXES = {
            "docker", "veth", "br-", "virbr", "vmnet", "vboxnet", "tun", "tap", "utun", "awdl", "llw", "bridge"};

    /**
     * 虚拟网卡的显示名关键词（Windows，小写）。"virtual" 已涵盖 Hyper-V / VMware / VirtualBox 在宿主机上
     * 建的虚拟网卡；不单列 "hyper-v"：Hyper-V 虚拟机里唯一的真网卡就叫 "Microsoft Hyper-V Network Adapter"。
     */
    private static final String[] VIRTUAL_DISPLAY_WORDS = {"virtual", "tap-", "tunnel", "miniport"};

    private static final ExecutorService ROUTE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "valteren-route");
        t.setDaemon(true);
        return t;
    });

    /** 最近一次算出的路由：服务器地址 -> 本机出口地址（算不出时为 null）。 */
    private record Route(String address, InetAddress local) {
    }

    private static volatile Route route;

    private HardwareCollector() {
    }

    /** 一块网卡。 */
    public static final class MacEntry {

        /** 显示名。 */
        public final String name;
        /** 接口名，如 eth0、en0。 */
        public final String interfaceName;
        /** "AA:BB:CC:DD:EE:FF"；没有硬件地址时为 null。 */
        public final String mac;
        public final boolean virtual;
        /** 通往当前服务器的网卡。 */
        public final boolean primary;
        public final boolean noHardwareAddress;
        public final int index;
        /** 读不到时为 -1。 */
        public final int mtu;
        public final List<String> ipv4;
        public final List<String> ipv6;

        private final boolean loopback;

        MacEntry(String name, String interfaceName, String mac, boolean virtual, boolean primary,
                 boolean loopback, int index, int mtu, List<String> ipv4, List<String> ipv6) {
            this.name = name;
            this.interfaceName = interfaceName;
            this.mac = mac;
            this.virtual = virtual;
            this.primary = primary;
            this.noHardwareAddress = mac == null;
            this.loopback = loopback;
            this.index = index;
            this.mtu = mtu;
            this.ipv4 = Collections.unmodifiableList(ipv4);
            this.ipv6 = Collections.unmodifiableList(ipv6);
        }

        /** 有 6 字节硬件地址，且既非回环也非虚拟网卡。 */
        public boolean physical() {
            return !noHardwareAddress && !loopback && !virtual && normalized().length() == 12;
        }

        /** MAC 的 12 位大写十六进制（无分隔符）；没有硬件地址时为空串。 */
        public String normalized() {
            return mac == null ? "" : mac.replace(":", "");
        }
    }

    /**
     * 枚举全部网卡；serverAddress 与 {@link #warmRoute(String)} 已算好的地址相同时，标出通往服务器的主网卡。
     * 不做任何阻塞的解析。
     */
    public static List<MacEntry> collectNetwork(String serverAddress) {
        List<MacEntry> out = new ArrayList<>();
        Route cached = route;
        InetAddress local = cached != null && serverAddress != null && cached.address().equals(serverAddress)
                ? cached.local() : null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return out;
            }
            boolean primaryFound = false;
            for (NetworkInterface ni : Collections.list(interfaces)) {
                try {
                    MacEntry entry = entry(ni, primaryFound ? null : local);
                    primaryFound |= entry.primary;
                    out.add(entry);
                } catch (Throwable t) {
                    Log.debug("读取网卡 {} 失败: {}", ni.getName(), t.toString());
                }
            }
        } catch (Throwable t) {
            Log.debug("枚举网卡失败: {}", t.toString());
        }
        out.sort(Comparator.comparingInt(e -> e.index));
        return out;
    }

    /**
     * 在后台解析服务器地址（"HOST"、"HOST:PORT" 或 "[IPv6]:PORT"），找出通往它的本机地址并缓存，
     * 供之后的 {@link #collectNetwork(String)} 标出主网卡。不发送任何数据包。
     */
    public static void warmRoute(String address) {
        if (address == null || address.isBlank()) {
            return;
        }
        try {
            ROUTE_EXECUTOR.execute(() -> route = new Route(address, resolveRoute(address)));
        } catch (Throwable t) {
            Log.debug("提交路由预热失败: {}", t.toString());
        }
    }

    /** 物理网卡的 MAC（去重，按网卡顺序）。 */
    public static List<String> physicalMacs(List<MacEntry> entries) {
        Set<String> macs = new LinkedHashSet<>();
        for (MacEntry e : entries) {
            if (e.physical()) {
                macs.add(e.mac);
            }
        }
        return new ArrayList<>(macs);
    }

    /** 非回环网卡上的 IPv4 地址。 */
    public static List<String> localIpv4(List<MacEntry> entries) {
        return addresses(entries, e -> e.ipv4);
    }

    /** 非回环网卡上的 IPv6 地址（不含 %scope 后缀）。 */
    public static List<String> localIpv6(List<MacEntry> entries) {
        return addresses(entries, e -> e.ipv6);
    }

    private static List<String> addresses(List<MacEntry> entries, Function<MacEntry, List<String>> family) {
        Set<String> ips = new LinkedHashSet<>();
        for (MacEntry e : entries) {
            if (!e.loopback) {
                ips.addAll(family.apply(e));
            }
        }
        return new ArrayList<>(ips);
    }

    private static MacEntry entry(NetworkInterface ni, InetAddress local) throws Exception {
        String interfaceName = ni.getName();
        String displayName = ni.getDisplayName() == null ? interfaceName : ni.getDisplayName();
        boolean loopback = ni.isLoopback();
        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        boolean primary = false;
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (local != null && address.equals(local)) {
                primary = true;
            }
            String text = address.getHostAddress();
            if (address instanceof Inet4Address) {
                ipv4.add(text);
            } else if (address instanceof Inet6Address) {
                int scope = text.indexOf('%');
                ipv6.add(scope >= 0 ? text.substring(0, scope) : text);
            }
        }
        int mtu;
        try {
            mtu = ni.getMTU();
        } catch (Exception e) {
            mtu = -1;
        }
        return new MacEntry(displayName, interfaceName, formatMac(ni.getHardwareAddress()),
                isVirtual(ni, interfaceName, displayName, loopback), primary, loopback, ni.getIndex(), mtu, ipv4, ipv6);
    }

    /** 硬件地址按字节转成 "AA:BB:..."；为空或全零视为没有硬件地址（null）。 */
    private static String formatMac(byte[] address) {
        if (address == null || address.length == 0) {
            return null;
        }
        boolean allZero = true;
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            allZero &= b == 0;
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        }
        return allZero ? null : sb.toString();
    }

    private static boolean isVirtual(NetworkInterface ni, String interfaceName, String displayName,
                                     boolean loopback) {
        if (ni.isVirtual()) {
            return true;
        }
        String lowerName = interfaceName == null ? "" : interfaceName.toLowerCase(Locale.ROOT);
        for (String prefix : VIRTUAL_NAME_PREFIXES) {
            if (lowerName.startsWith(prefix)) {
                return true;
            }
        }
        String lowerDisplay = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        for (String word : VIRTUAL_DISPLAY_WORDS) {
            if (lowerDisplay.contains(word)) {
                return true;
            }
        }
        return !loopback && linuxSoftwareInterface(interfaceName);
    }

    /** Linux：/sys/class/net/NAME 指向 /sys/devices/virtual/ 的是纯软件网卡（网桥、ifb、wg 等）。 */
    private static boolean linuxSoftwareInterface(String interfaceName) {
        if (interfaceName == null || interfaceName.isEmpty()) {
            return false;
        }
        try {
            File link = new File("/sys/class/net", interfaceName);
            return link.exists() && link.getCanonicalPath().startsWith("/sys/devices/virtual/");
        } catch (Throwable t) {
            return false;
        }
    }

    /** 解析服务器主机并用未发包的 UDP connect 求出本机出口地址；失败为 null。 */
    private static InetAddress resolveRoute(String address) {
        try {
            // 去掉端口与 IPv6 方括号：出口地址与端口无关。多个冒号是不带方括号的 IPv6 字面量。
            String host = address.trim();
            int colon = host.indexOf(':');
            if (host.startsWith("[")) {
                host = host.substring(1, Math.max(1, host.indexOf(']')));
            } else if (colon >= 0 && colon == host.lastIndexOf(':')) {
                host = host.substring(0, colon);
            }
            InetAddress target = InetAddress.getByName(host);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(new InetSocketAddress(target, DEFAULT_PORT));
                InetAddress local = socket.getLocalAddress();
                if (local == null || local.isAnyLocalAddress()) {
                    return null;
                }
                Log.debug("到服务器的本机出口地址: {}", local.getHostAddress());
                return local;
            }
        } catch (Throwable t) {
            Log.debug("无法确定到服务器的路由: {}", t.toString());
            return null;
        }
    }
}
