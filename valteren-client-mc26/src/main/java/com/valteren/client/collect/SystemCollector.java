package com.valteren.client.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 采集操作系统、机器、CPU、内存、Java 运行时、磁盘、启动器信息。
 * 部分分项由配置中的 collect 开关决定是否采集。
 */
public final class SystemCollector {

    /**
     * 启动器识别表：[关键词(小写), 识别名]。按顺序匹配，先命中者排在前。
     * 关键词来自 java.class.path（Classpath 中含启动器目录名）、user.home/java.home
     * 路径、minecraft.launcher.brand、sun.java.command，统一转小写后做 contains 匹配。
     */
    private static final String[][] LAUNCHER_KEYWORDS = new String[][]{
            // ---- PC 启动器 ----
            {"pcl", "PCL2 / Plain Craft Launcher"},
            {"hmcl", "HMCL"},
            {"bakaxl", "BakaXL"},
            {"multimc", "MultiMC"},
            {"prism", "PrismLauncher"},
            {"atl", "ATLauncher"},
            {"modrinth", "Modrinth App"},
            {"curseforge", "CurseForge"},
            {"lunar", "Lunar Client"},
            {"badlion", "Badlion Client"},
            {"feather", "Feather Client"},
            {"official", "官方启动器"},
            {"minecraftlauncher", "官方启动器"},
            // ---- 安卓启动器 ----
            {"pojav", "PojavLauncher (Android)"},
            {"foldcraft", "FCL (Android)"},
            {"zalith", "Zalith Launcher (Android)"},
            {"amethyst", "Amethyst (Android)"},
            {"mojolauncher", "MojoLauncher (Android)"},
            {"boardwalk", "Boardwalk (Android)"},
            {"android", "Android 启动器"},
            {"storage/emulated", "Android 启动器"},
            {"/data/data/", "Android 启动器"},
    };

    private SystemCollector() {
    }

    public static JsonObject collect() {
        ClientConfig config = ClientConfig.get();
        JsonObject data = new JsonObject();
        data.add("os", operatingSystem(config));
        data.add("machine", machine(config));
        data.add("cpu", cpu(config));
        data.add("memory", memory(config));
        data.add("java", javaInfo(config));
        if (config.collect.diskSpace) {
            data.add("disks", disks());
        }
        data.add("launcher", launcher());
        return data;
    }

    private static JsonObject operatingSystem(ClientConfig config) {
        JsonObject os = new JsonObject();
        os.addProperty("name", property("os.name"));
        os.addProperty("version", property("os.version"));
        os.addProperty("arch", property("os.arch"));
        os.addProperty("bitness", property("sun.arch.data.model"));
        os.addProperty("availableProcessors", Runtime.getRuntime().availableProcessors());
        os.addProperty("android", isAndroid());

        Locale defaultLocale = Locale.getDefault();
        os.addProperty("locale", defaultLocale.toLanguageTag());
        os.addProperty("language", defaultLocale.getLanguage());
        os.addProperty("country", defaultLocale.getCountry());
        os.addProperty("displayLanguage", defaultLocale.getDisplayLanguage(Locale.SIMPLIFIED_CHINESE));

        os.addProperty("timezone", TimeZone.getDefault().getID());
        os.addProperty("timezoneOffsetMinutes",
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        os.addProperty("fileEncoding", property("file.encoding"));
        os.addProperty("userLanguage", property("user.language"));
        os.addProperty("userCountry", property("user.country"));

        if (config.collect.osDetails) {
            os.addProperty("display", HardwareProbe.osDisplay());
            os.addProperty("build", HardwareProbe.osBuild());
            os.addProperty("edition", HardwareProbe.osEdition());
            os.addProperty("installDate", HardwareProbe.osInstallDate());
            os.addProperty("registeredOwner", HardwareProbe.osRegisteredOwner());
        }
        if (config.collect.osUser) {
            os.addProperty("user", property("user.name"));
        }
        return os;
    }

    private static JsonObject machine(ClientConfig config) {
        JsonObject machine = new JsonObject();
        if (config.collect.hostname) {
            machine.addProperty("hostname", HardwareProbe.hostname());
        }
        if (config.collect.machineGuid) {
            machine.addProperty("machineGuid", HardwareProbe.machineGuid());
        }
        if (config.collect.systemUuid) {
            machine.addProperty("systemUuid", HardwareProbe.systemUuid());
        }
        if (config.collect.diskSerial) {
            machine.addProperty("diskSerial", HardwareProbe.diskSerial());
        }
        // 以下为硬件清单，固定采集。
        machine.addProperty("biosVendor", HardwareProbe.biosVendor());
        machine.addProperty("biosVersion", HardwareProbe.biosVersion());
        machine.addProperty("biosDate", HardwareProbe.biosDate());
        machine.addProperty("systemManufacturer", HardwareProbe.systemManufacturer());
        machine.addProperty("systemProduct", HardwareProbe.systemProduct());
        machine.addProperty("boardVendor", HardwareProbe.boardVendor());
        machine.addProperty("diskDriver", HardwareProbe.diskEnum());
        return machine;
    }

    private static JsonObject cpu(ClientConfig config) {
        JsonObject cpu = new JsonObject();
        cpu.addProperty("arch", property("os.arch"));
        cpu.addProperty("logicalCores", Runtime.getRuntime().availableProcessors());
        if (config.collect.cpuDetails) {
            cpu.addProperty("brand", HardwareProbe.cpuBrand());
            cpu.addProperty("vendor", HardwareProbe.cpuVendor());
            cpu.addProperty("identifier", HardwareProbe.cpuIdentifier());
            Integer mhz = HardwareProbe.cpuMhz();
            if (mhz != null) {
                cpu.addProperty("mhz", mhz);
            }
            Integer physicalCores = HardwareProbe.physicalCores();
            if (physicalCores != null) {
                cpu.addProperty("physicalCores", physicalCores);
            }
        }
        return cpu;
    }

    private static JsonObject memory(ClientConfig config) {
        JsonObject memory = new JsonObject();
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (os instanceof com.sun.management.OperatingSystemMXBean sunOs) {
                memory.addProperty("physicalTotalMb", sunOs.getTotalMemorySize() / 1024 / 1024);
                if (config.collect.memory) {
                    memory.addProperty("physicalFreeMb", sunOs.getFreeMemorySize() / 1024 / 1024);
                }
            }
        } catch (Throwable t) {
            Log.debug("读取物理内存失败: {}", t.toString());
        }
        Runtime runtime = Runtime.getRuntime();
        memory.addProperty("jvmMaxMb", runtime.maxMemory() / 1024 / 1024);
        memory.addProperty("jvmTotalMb", runtime.totalMemory() / 1024 / 1024);
        memory.addProperty("jvmFreeMb", runtime.freeMemory() / 1024 / 1024);
        return memory;
    }

    private static JsonObject javaInfo(ClientConfig config) {
        JsonObject java = new JsonObject();
        java.addProperty("version", property("java.version"));
        java.addProperty("vendor", property("java.vendor"));
        java.addProperty("vm", property("java.vm.name"));
        java.addProperty("classVersion", property("java.class.version"));
        java.addProperty("bitness", property("sun.arch.data.model"));
        java.addProperty("javaHome", property("java.home"));
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            java.addProperty("uptimeMs", runtime.getUptime());
            java.addProperty("startTimeMs", runtime.getStartTime());
            if (config.collect.jvmArgs) {
                JsonArray arguments = new JsonArray();
                for (String argument : runtime.getInputArguments()) {
                    arguments.add(argument);
                }
                java.add("inputArguments", arguments);
            }
        } catch (Throwable t) {
            Log.debug("读取 JVM 运行信息失败: {}", t.toString());
        }
        return java;
    }

    private static JsonArray disks() {
        JsonArray array = new JsonArray();
        try {
            for (HardwareProbe.DiskInfo disk : HardwareProbe.disks()) {
                JsonObject object = new JsonObject();
                object.addProperty("path", disk.path());
                object.addProperty("totalMb", disk.totalMb());
                object.addProperty("freeMb", disk.freeMb());
                object.addProperty("usableMb", disk.usableMb());
                array.add(object);
            }
        } catch (Throwable t) {
            Log.debug("组装磁盘信息失败: {}", t.toString());
        }
        return array;
    }

    private static JsonObject launcher() {
        JsonObject launcher = new JsonObject();
        launcher.addProperty("brand", property("minecraft.launcher.brand"));
        launcher.addProperty("version", property("minecraft.launcher.version"));
        launcher.addProperty("guess", guessLauncher());
        try {
            launcher.addProperty("gameDir", Platform.loader().gameDir().getAbsolutePath());
        } catch (Throwable ignored) {
            // 游戏目录获取失败时不影响其余信息
        }
        return launcher;
    }

    /** CPU 品牌全名。 */
    public static String cpuBrand() {
        return HardwareProbe.cpuBrand();
    }

    /** 根据启动器常带的系统属性与路径推断启动器。 */
    public static String guessLauncher() {
        StringBuilder haystack = new StringBuilder();
        // sun.java.command 含主类与启动参数；java.class.path 含启动器 libraries 目录；
        // minecraft.launcher.brand 由启动器显式写入；user.home/java.home 常含启动器目录名。
        haystack.append(property("sun.java.command")).append(' ')
                .append(property("java.class.path")).append(' ')
                .append(property("minecraft.launcher.brand")).append(' ')
                .append(property("minecraft.launcher.version")).append(' ')
                .append(property("user.home")).append(' ')
                .append(property("java.home"));
        String lower = haystack.toString().toLowerCase(Locale.ROOT);

        List<String> hits = new ArrayList<>();
        for (String[] entry : LAUNCHER_KEYWORDS) {
            if (lower.contains(entry[0]) && !hits.contains(entry[1])) {
                hits.add(entry[1]);
            }
        }
        if (hits.isEmpty()) {
            return "unknown";
        }
        // 多个启动器同时命中时用 " / " 拼接。
        return String.join(" / ", hits);
    }

    /** 判断是否运行在 Android（Pojav / FCL / Zalith / Amethyst 等移动端启动器）。 */
    private static boolean isAndroid() {
        String vmName = property("java.vm.name").toLowerCase(Locale.ROOT);
        String runtimeName = property("java.runtime.name").toLowerCase(Locale.ROOT);
        String osName = property("os.name").toLowerCase(Locale.ROOT);
        String osVersion = property("os.version").toLowerCase(Locale.ROOT);
        String home = (property("java.home") + " " + property("user.home")).toLowerCase(Locale.ROOT);
        return vmName.contains("dalvik")
                || runtimeName.contains("android")
                || osName.contains("android")
                || osVersion.contains("android")
                || home.contains("/data/data/")
                || home.contains("/data/user/")
                || home.contains("/storage/emulated");
    }

    private static String property(String key) {
        try {
            String value = System.getProperty(key);
            return value == null ? "" : value;
        } catch (Throwable t) {
            return "";
        }
    }
}
