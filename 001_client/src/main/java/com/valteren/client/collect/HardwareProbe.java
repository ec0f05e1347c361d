package com.valteren.client.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valteren.client.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取本机硬件与系统标识：主机名、机器 GUID、系统 UUID、BIOS / 主板、磁盘、CPU、系统版本、虚拟化提示。
 *
 * <p>读文件即可得到的快速项（Linux 的 /sys、/proc、/etc）在首次访问时读取一次并缓存；
 * 需要起子进程的慢速项（reg、PowerShell、wmic、sysctl、ioreg、sw_vers、system_profiler、
 * systemd-detect-virt）只在 {@link #warmUp(Runnable)} 的后台线程里跑一次，结束前这些值为 null。
 * 每个子进程都有超时，失败或超时只会让对应值为 null。读不到或为空白的值一律为 null。
 */
public final class HardwareProbe {

    /** 一个磁盘根目录的容量（MB）。 */
    public record DiskInfo(String path, long totalMb, long freeMb, long usableMb) {
    }

    /** 单个子进程的最长运行时间。 */
    private static final long PROCESS_TIMEOUT_MS = 5000;

    private static final long MB = 1024L * 1024L;

    private enum Os { WINDOWS, MAC, LINUX }

    private enum Key {
        HOSTNAME, MACHINE_GUID, SYSTEM_UUID, DISK_SERIAL, DISK_ENUM,
        BIOS_VENDOR, BIOS_VERSION, BIOS_DATE, SYSTEM_MANUFACTURER, SYSTEM_PRODUCT, BOARD_VENDOR,
        CPU_BRAND, CPU_VENDOR, CPU_IDENTIFIER, CPU_MHZ, PHYSICAL_CORES,
        OS_DISPLAY, OS_BUILD, OS_EDITION, OS_INSTALL_DATE, OS_REGISTERED_OWNER,
        VIRTUALIZATION_HINT
    }

    /** reg query 输出中的一行值：名称、类型、数据（以 4 个空格分隔）。 */
    private static final Pattern REG_VALUE = Pattern.compile("^\\s+(.+?)\\s{4}(REG_[A-Z_]+)(?:\\s{4}(.*))?$");

    /** ioreg 输出中的一行属性："key" = value。 */
    private static final Pattern IOREG_VALUE = Pattern.compile("^\\s*\"([^\"]+)\"\\s*=\\s*(.+)$");

    private static final Os OS = detectOs();

    private static final AtomicBoolean WARM_STARTED = new AtomicBoolean(false);

    /** 快速项（读文件），首次访问时填充。 */
    private static volatile Map<Key, String> fastValues;

    /** 慢速项（子进程），warmUp 结束时一次性发布。 */
    private static volatile Map<Key, String> probedValues = Collections.emptyMap();

    private HardwareProbe() {
    }

    // ---------------------------------------------------------------- 对外取值

    /** 主机名：后台探针结束后优先取 InetAddress.getLocalHost()，之前取环境变量或 /etc/hostname。 */
    public static String hostname() {
        return value(Key.HOSTNAME);
    }

    /** 系统安装标识：Windows 的 MachineGuid，Linux 的 /etc/machine-id。 */
    public static String machineGuid() {
        return value(Key.MACHINE_GUID);
    }

    /** SMBIOS 系统 UUID。 */
    public static String systemUuid() {
        return value(Key.SYSTEM_UUID);
    }

    /** 主磁盘序列号。 */
    public static String diskSerial() {
        return value(Key.DISK_SERIAL);
    }

    /** 主磁盘的驱动 / 枚举描述（Windows 为 Disk\Enum\0，Linux 为厂商、型号与驱动名）。 */
    public static String diskEnum() {
        return value(Key.DISK_ENUM);
    }

    public static String biosVendor() {
        return value(Key.BIOS_VENDOR);
    }

    public static String biosVersion() {
        return value(Key.BIOS_VERSION);
    }

    public static String biosDate() {
        return value(Key.BIOS_DATE);
    }

    public static String systemManufacturer() {
        return value(Key.SYSTEM_MANUFACTURER);
    }

    public static String systemProduct() {
        return value(Key.SYSTEM_PRODUCT);
    }

    public static String boardVendor() {
        return value(Key.BOARD_VENDOR);
    }

    /** CPU 品牌全名。 */
    public static String cpuBrand() {
        return value(Key.CPU_BRAND);
    }

    public static String cpuVendor() {
        return value(Key.CPU_VENDOR);
    }

    /** CPU 标识（Family / Model / Stepping）。 */
    public static String cpuIdentifier() {
        return value(Key.CPU_IDENTIFIER);
    }

    /** CPU 主频（MHz）；未知为 null。 */
    public static Integer cpuMhz() {
        return integer(value(Key.CPU_MHZ));
    }

    /** 物理核心数；未知为 null。 */
    public static Integer physicalCores() {
        return integer(value(Key.PHYSICAL_CORES));
    }

    /** 系统显示名，如 "Windows 11 Pro 23H2"、"Debian GNU/Linux 12 (bookworm)"、"macOS 14.2.1"。 */
    public static String osDisplay() {
        return value(Key.OS_DISPLAY);
    }

    public static String osBuild() {
        return value(Key.OS_BUILD);
    }

    public static String osEdition() {
        return value(Key.OS_EDITION);
    }

    /** 系统安装时间（ISO-8601 UTC）；未知为 null。 */
    public static String osInstallDate() {
        return value(Key.OS_INSTALL_DATE);
    }

    public static String osRegisteredOwner() {
        return value(Key.OS_REGISTERED_OWNER);
    }

    /**
     * 系统自报的虚拟化类型：Linux 为 systemd-detect-virt 的输出（物理机为 "none"），
     * macOS 由 kern.hv_vmm_present 得出（1 为 "hypervisor"，0 为 "none"）；其余为 null。
     */
    public static String virtualizationHint() {
        return value(Key.VIRTUALIZATION_HINT);
    }

    /** 各磁盘根目录的总容量、剩余与可用空间。 */
    public static List<DiskInfo> disks() {
        List<DiskInfo> out = new ArrayList<>();
        File[] roots = File.listRoots();
        if (roots == null) {
            return out;
        }
        for (File root : roots) {
            try {
                long total = root.getTotalSpace();
                if (total <= 0) {
                    continue; // 空光驱、未就绪的卷
                }
                out.add(new DiskInfo(root.getPath(), total / MB, root.getFreeSpace() / MB,
                        root.getUsableSpace() / MB));
            } catch (Throwable t) {
                Log.debug("读取磁盘 {} 容量失败: {}", root.getPath(), t.toString());
            }
        }
        return out;
    }

    /**
     * 在后台守护线程里跑一次慢速探针（仅第一次调用生效），完成后执行 onReady。
     */
    public static void warmUp(Runnable onReady) {
        if (!WARM_STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> runProbes(onReady), "valteren-probe");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // ---------------------------------------------------------------- 取值与缓存

    private static String value(Key key) {
        String probed = probedValues.get(key);
        return probed != null ? probed : fast().get(key);
    }

    private static Map<Key, String> fast() {
        Map<Key, String> values = fastValues;
        if (values == null) {
            synchronized (HardwareProbe.class) {
                values = fastValues;
                if (values == null) {
                    values = Collections.unmodifiableMap(readFastValues());
                    fastValues = values;
                }
            }
        }
        return values;
    }

    private static Map<Key, String> readFastValues() {
        Map<Key, String> values = new EnumMap<>(Key.class);
        try {
            put(values, Key.HOSTNAME, firstNonBlank(System.getenv("COMPUTERNAME"), System.getenv("HOSTNAME"),
                    OS == Os.WINDOWS ? null : firstLine("/etc/hostname")));
            if (OS == Os.LINUX) {
                readLinuxFiles(values);
            } else if (OS == Os.MAC) {
                // 开机设置助手完成时写下的标记文件，时间即系统安装完成时间。
                put(values, Key.OS_INSTALL_DATE, modifiedTime("/var/db/.AppleSetupDone"));
            }
        } catch (Throwable t) {
            Log.debug("读取本机硬件文件失败: {}", t.toString());
        }
        return values;
    }

    private static void runProbes(Runnable onReady) {
        long start = System.nanoTime();
        Map<Key, String> values = new EnumMap<>(Key.class);
        try {
            fast();
            try {
                put(values, Key.HOSTNAME, InetAddress.getLocalHost().getHostName());
            } catch (Throwable t) {
                Log.debug("InetAddress.getLocalHost() 失败: {}", t.toString());
            }
            switch (OS) {
                case WINDOWS -> probeWindows(values);
                case MAC -> probeMac(values);
                default -> probeLinux(values);
            }
        } catch (Throwable t) {
            Log.debug("后台硬件探针出错: {}", t.toString());
        } finally {
            probedValues = Collections.unmodifiableMap(values);
        }
        Log.debug("后台硬件探针完成，用时 {} ms，取得 {} 项",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start), values.size());
        if (onReady != null) {
            try {
                onReady.run();
            } catch (Throwable t) {
                Log.debug("硬件探针就绪回调失败: {}", t.toString());
            }
        }
    }

    // ---------------------------------------------------------------- Linux

    private static void readLinuxFiles(Map<Key, String> values) {
        put(values, Key.MACHINE_GUID, firstNonBlank(firstLine("/etc/machine-id"),
                firstLine("/var/lib/dbus/machine-id")));
        // product_uuid 通常只有 root 可读，普通用户读不到即为 null。
        put(values, Key.SYSTEM_UUID, dmi("product_uuid"));
        put(values, Key.BIOS_VENDOR, dmi("bios_vendor"));
        put(values, Key.BIOS_VERSION, dmi("bios_version"));
        put(values, Key.BIOS_DATE, dmi("bios_date"));
        put(values, Key.SYSTEM_MANUFACTURER, dmi("sys_vendor"));
        put(values, Key.SYSTEM_PRODUCT, dmi("product_name"));
        put(values, Key.BOARD_VENDOR, dmi("board_vendor"));
        readCpuInfo(values);
        readOsRelease(values);
        readBlockDevices(values);
        // Debian/Ubuntu 与 Fedora/RHEL 安装程序留下的日志目录，时间即安装时间。
        put(values, Key.OS_INSTALL_DATE, firstNonBlank(modifiedTime("/var/log/installer"),
                modifiedTime("/var/log/anaconda")));
    }

    private static void probeLinux(Map<Key, String> values) {
        String virt = run(StandardCharsets.UTF_8, "systemd-detect-virt");
        put(values, Key.VIRTUALIZATION_HINT, virt == null ? null : firstLineOf(virt));
    }

    private static String dmi(String name) {
        return firstLine("/sys/class/dmi/id/" + name);
    }

    private static void readCpuInfo(Map<Key, String> values) {
        List<String> lines = readLines("/proc/cpuinfo");
        Map<String, String> first = new HashMap<>();
        Set<String> cores = new HashSet<>();
        String physicalId = null;
        String coreId = null;
        for (String line : lines) {
            if (line.isBlank()) {
                // 每个逻辑处理器一段，段间空行。
                if (physicalId != null && coreId != null) {
                    cores.add(physicalId + ":" + coreId);
                }
                physicalId = null;
                coreId = null;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String val = line.substring(colon + 1).trim();
            first.putIfAbsent(key, val);
            if (key.equals("physical id")) {
                physicalId = val;
            } else if (key.equals("core id")) {
                coreId = val;
            }
        }
        if (physicalId != null && coreId != null) {
            cores.add(physicalId + ":" + coreId);
        }
        if (cores.isEmpty()) {
            cores = sysfsCores();
        }

        // x86 有 model name；ARM 常只有 Hardware / Processor。
        put(values, Key.CPU_BRAND, firstNonBlank(first.get("model name"), first.get("Hardware"),
                first.get("Processor")));
        put(values, Key.CPU_VENDOR, firstNonBlank(first.get("vendor_id"), first.get("CPU implementer")));
        String arch = System.getProperty("os.arch", "");
        if (first.containsKey("cpu family")) {
            put(values, Key.CPU_IDENTIFIER, (arch + " Family " + first.get("cpu family")
                    + " Model " + first.getOrDefault("model", "?")
                    + " Stepping " + first.getOrDefault("stepping", "?")).trim());
        } else if (first.containsKey("CPU part")) {
            put(values, Key.CPU_IDENTIFIER, (arch + " Implementer " + first.getOrDefault("CPU implementer", "?")
                    + " Part " + first.get("CPU part")
                    + " Revision " + first.getOrDefault("CPU revision", "?")).trim());
        }
        Integer mhz = null;
        try {
            String raw = first.get("cpu MHz");
            if (raw != null) {
                mhz = (int) Math.round(Double.parseDouble(raw));
            } else {
                String khz = firstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
                if (khz != null) {
                    mhz = (int) (Long.parseLong(khz) / 1000);
                }
            }
        } catch (NumberFormatException ignored) {
            // 格式异常时主频未知
        }
        if (mhz != null && mhz > 0) {
            put(values, Key.CPU_MHZ, String.valueOf(mhz));
        }
        if (!cores.isEmpty()) {
            put(values, Key.PHYSICAL_CORES, String.valueOf(cores.size()));
        }
    }

    /** /proc/cpuinfo 没有 physical id / core id 时，改用 sysfs 拓扑统计 (封装, 核心) 对。 */
    private static Set<String> sysfsCores() {
        Set<String> cores = new HashSet<>();
        File[] cpus = new File("/sys/devices/system/cpu").listFiles(
                f -> f.getName().matches("cpu\\d+"));
        if (cpus == null) {
            return cores;
        }
        for (File cpu : cpus) {
            String pkg = firstLine(cpu.getPath() + "/topology/physical_package_id");
            String core = firstLine(cpu.getPath() + "/topology/core_id");
            if (pkg != null && core != null) {
                cores.add(pkg + ":" + core);
            }
        }
        return cores;
    }

    private static void readOsRelease(Map<Key, String> values) {
        List<String> lines = readLines("/etc/os-release");
        if (lines.isEmpty()) {
            lines = readLines("/usr/lib/os-release");
        }
        Map<String, String> release = new HashMap<>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.startsWith("#")) {
                continue;
            }
            String val = line.substring(eq + 1).trim();
            if (val.length() >= 2 && (val.startsWith("\"") && val.endsWith("\"")
                    || val.startsWith("'") && val.endsWith("'"))) {
                val = val.substring(1, val.length() - 1);
            }
            release.put(line.substring(0, eq).trim(), val);
        }
        String name = release.get("NAME");
        String version = release.get("VERSION");
        put(values, Key.OS_DISPLAY, firstNonBlank(release.get("PRETTY_NAME"),
                name == null ? null : (name + " " + (version == null ? "" : version)).trim()));
        put(values, Key.OS_BUILD, firstNonBlank(release.get("BUILD_ID"), release.get("VERSION_ID")));
        put(values, Key.OS_EDITION, firstNonBlank(release.get("VARIANT"), release.get("VARIANT_ID")));
    }

    /**
     * 从 /sys/block 里挑主磁盘（跳过 loop/ram/zram/dm 等虚拟块设备与可移动设备，按名称排序，
     * 优先有序列号的），取其序列号与 "厂商 型号 (驱动)" 描述。
     */
    private static void readBlockDevices(Map<Key, String> values) {
        File[] devices = new File("/sys/block").listFiles();
        if (devices == null) {
            return;
        }
        Arrays.sort(devices, Comparator.comparing(File::getName));
        String chosenSerial = null;
        String chosenEnum = null;
        for (File dev : devices) {
            try {
                if (dev.getCanonicalPath().contains("/devices/virtual/")
                        || "1".equals(firstLine(dev.getPath() + "/removable"))) {
                    continue;
                }
                String base = dev.getPath();
                String serial = firstNonBlank(firstLine(base + "/serial"), firstLine(base + "/device/serial"),
                        vpdSerial(base + "/device/vpd_pg80"));
                String description = diskDescription(base);
                if (chosenEnum == null && chosenSerial == null) {
                    chosenEnum = description;
                }
                if (serial != null) {
                    chosenSerial = serial;
                    chosenEnum = description;
                    break;
                }
            } catch (Throwable t) {
                Log.debug("读取块设备 {} 失败: {}", dev.getName(), t.toString());
            }
        }
        put(values, Key.DISK_SERIAL, chosenSerial);
        put(values, Key.DISK_ENUM, chosenEnum);
    }

    private static String diskDescription(String base) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{firstLine(base + "/device/vendor"),
                firstNonBlank(firstLine(base + "/device/model"), firstLine(base + "/device/name"))}) {
            if (part != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.replaceAll("\\s+", " ").trim());
            }
        }
        String driver = firstNonBlank(linkName(base + "/device/driver"), linkName(base + "/device/device/driver"));
        if (driver != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append('(').append(driver).append(')');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** SCSI/SATA 磁盘的 VPD 0x80 页：第 4 字节起为 ASCII 序列号，长度在第 2–3 字节。 */
    private static String vpdSerial(String path) {
        try {
            Path p = Paths.get(path);
            if (!Files.isReadable(p)) {
                return null;
            }
            byte[] page = Files.readAllBytes(p);
            if (page.length < 4 || (page[1] & 0xff) != 0x80) {
                return null;
            }
            int length = Math.min(((page[2] & 0xff) << 8) | (page[3] & 0xff), page.length - 4);
            return clean(new String(page, 4, length, StandardCharsets.US_ASCII));
        } catch (Throwable t) {
            return null;
        }
    }

    private static String linkName(String path) {
        try {
            Path p = Paths.get(path);
            if (!Files.isSymbolicLink(p)) {
                return null;
            }
            Path target = Files.readSymbolicLink(p).getFileName();
            return target == null ? null : target.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------------------------------------------------------- Windows

    private static void probeWindows(Map<Key, String> values) {
        Map<String, String> current = regQuery("HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion");
        String build = firstNonBlank(current.get("CurrentBuild"), current.get("CurrentBuildNumber"));
        String product = current.get("ProductName");
        // Windows 11 的 ProductName 仍写着 "Windows 10"，按内部版本号 22000 起更正。
        Integer buildNumber = integer(build);
        if (product != null && buildNumber != null && buildNumber >= 22000 && product.startsWith("Windows 10")) {
            product = "Windows 11" + product.substring("Windows 10".length());
        }
        String release = firstNonBlank(current.get("DisplayVersion"), current.get("ReleaseId"));
        if (product != null) {
            put(values, Key.OS_DISPLAY, release == null ? product : product + " " + release);
        }
        String ubr = current.get("UBR");
        if (build != null) {
            put(values, Key.OS_BUILD, ubr == null ? build : build + "." + ubr);
        }
        put(values, Key.OS_EDITION, current.get("EditionID"));
        put(values, Key.OS_REGISTERED_OWNER, current.get("RegisteredOwner"));
        Long installed = longValue(current.get("InstallDate"));
        if (installed != null && installed > 0) {
            put(values, Key.OS_INSTALL_DATE, Instant.ofEpochSecond(installed).toString());
        }

        put(values, Key.MACHINE_GUID, regQuery("HKLM\\SOFTWARE\\Microsoft\\Cryptography").get("MachineGuid"));

        Map<String, String> cpu = regQuery("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
        put(values, Key.CPU_BRAND, cpu.get("ProcessorNameString"));
        put(values, Key.CPU_VENDOR, cpu.get("VendorIdentifier"));
        put(values, Key.CPU_IDENTIFIER, cpu.get("Identifier"));
        put(values, Key.CPU_MHZ, cpu.get("~MHz"));

        Map<String, String> bios = regQuery("HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS");
        put(values, Key.BIOS_VENDOR, bios.get("BIOSVendor"));
        put(values, Key.BIOS_VERSION, bios.get("BIOSVersion"));
        put(values, Key.BIOS_DATE, bios.get("BIOSReleaseDate"));
        put(values, Key.SYSTEM_MANUFACTURER, bios.get("SystemManufacturer"));
        put(values, Key.SYSTEM_PRODUCT, bios.get("SystemProductName"));
        put(values, Key.BOARD_VENDOR, bios.get("BaseBoardManufacturer"));

        // 第一块磁盘的 PnP 枚举名，如 SCSI\Disk&Ven_NVMe&Prod_Samsung_SSD_970\...
        put(values, Key.DISK_ENUM, regQuery("HKLM\\SYSTEM\\CurrentControlSet\\Services\\disk\\Enum").get("0"));

        probeWindowsCim(values);
    }

    /** 系统 UUID、第一块磁盘序列号与物理核心数：先用 PowerShell Get-CimInstance，缺的再用 wmic 补。 */
    private static void probeWindowsCim(Map<Key, String> values) {
        String script = String.join("\n",
                "$ErrorActionPreference = 'SilentlyContinue'",
                "$p = Get-CimInstance Win32_ComputerSystemProduct",
                "$d = Get-CimInstance Win32_DiskDrive | Sort-Object Index | Select-Object -First 1",
                "$c = (Get-CimInstance Win32_Processor | Measure-Object -Property NumberOfCores -Sum).Sum",
                "'UUID=' + $p.UUID",
                "'SerialNumber=' + $d.SerialNumber",
                "'NumberOfCores=' + $c");
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Map<String, String> cim = keyValues(run(nativeCharset(),
                windowsTool("System32\\WindowsPowerShell\\v1.0\\powershell.exe", "powershell"),
                "-NoLogo", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded));

        String uuid = cim.get("UUID");
        if (uuid == null) {
            uuid = wmic("csproduct", "get", "UUID", "/value").get("UUID");
        }
        put(values, Key.SYSTEM_UUID, uuid);

        String serial = cim.get("SerialNumber");
        if (serial == null) {
            serial = wmic("diskdrive", "where", "Index=0", "get", "SerialNumber", "/value").get("SerialNumber");
        }
        put(values, Key.DISK_SERIAL, serial);

        Integer cores = integer(cim.get("NumberOfCores"));
        if (cores == null || cores <= 0) {
            cores = integer(wmicCoreSum());
        }
        if (cores != null && cores > 0) {
            put(values, Key.PHYSICAL_CORES, String.valueOf(cores));
        }
    }

    private static Map<String, String> wmic(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = windowsTool("System32\\wbem\\WMIC.exe", "wmic");
        System.arraycopy(args, 0, command, 1, args.length);
        return keyValues(run(nativeCharset(), command));
    }

    /** wmic 每个处理器输出一行 NumberOfCores=N，多路 CPU 时求和。 */
    private static String wmicCoreSum() {
        String out = run(nativeCharset(), windowsTool("System32\\wbem\\WMIC.exe", "wmic"),
                "cpu", "get", "NumberOfCores", "/value");
        if (out == null) {
            return null;
        }
        int sum = 0;
        for (String line : out.split("\\r?\\n|\\r")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("NumberOfCores=")) {
                Integer n = integer(trimmed.substring("NumberOfCores=".length()));
                sum += n == null ? 0 : n;
            }
        }
        return sum > 0 ? String.valueOf(sum) : null;
    }

    /**
     * reg query 一个键下的全部值；REG_DWORD / REG_QWORD 转成十进制。32 位 JVM 跑在 64 位系统上时
     * 加 /reg:64，否则会读到 WOW6432Node 下的视图（那里没有 MachineGuid）。
     */
    private static Map<String, String> regQuery(String key) {
        List<String> command = new ArrayList<>(List.of(windowsTool("System32\\reg.exe", "reg"), "query", key));
        if (System.getenv("PROCESSOR_ARCHITEW6432") != null) {
            command.add("/reg:64");
        }
        Map<String, String> values = new HashMap<>();
        String out = run(nativeCharset(), command.toArray(new String[0]));
        if (out == null) {
            return values;
        }
        for (String line : out.split("\\r?\\n|\\r")) {
            Matcher m = REG_VALUE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            String type = m.group(2);
            String data = m.group(3);
            if (type.equals("REG_DWORD") || type.equals("REG_QWORD")) {
                Long number = longValue(data);
                data = number == null ? null : String.valueOf(number);
            }
            String cleaned = clean(data);
            if (cleaned != null) {
                values.put(m.group(1).trim(), cleaned);
            }
        }
        return values;
    }

    /** 解析 Key=Value 行（PowerShell 脚本与 wmic /value 的输出）。 */
    private static Map<String, String> keyValues(String out) {
        Map<String, String> values = new HashMap<>();
        if (out == null) {
            return values;
        }
        for (String line : out.split("\\r?\\n|\\r")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String cleaned = clean(line.substring(eq + 1));
            if (cleaned != null) {
                values.putIfAbsent(line.substring(0, eq).trim(), cleaned);
            }
        }
        return values;
    }

    /** %SystemRoot% 下的系统工具全路径，找不到时退回命令名（经 PATH 查找）。 */
    private static String windowsTool(String relative, String fallback) {
        String root = firstNonBlank(System.getenv("SystemRoot"), System.getenv("windir"));
        if (root != null) {
            File file = new File(root, relative);
            if (file.isFile()) {
                return file.getPath();
            }
        }
        return fallback;
    }

    /** Windows 控制台工具的输出按系统本地编码（中文系统为 GBK）解码。 */
    private static Charset nativeCharset() {
        try {
            String name = System.getProperty("sun.jnu.encoding");
            if (name != null) {
                return Charset.forName(name);
            }
        } catch (Throwable ignored) {
            // 未知编码时用默认编码
        }
        return Charset.defaultCharset();
    }

    // ---------------------------------------------------------------- macOS

    private static void probeMac(Map<Key, String> values) {
        String brand = sysctl("machdep.cpu.brand_string");
        put(values, Key.CPU_BRAND, brand);
        put(values, Key.CPU_VENDOR, firstNonBlank(sysctl("machdep.cpu.vendor"),
                brand != null && brand.startsWith("Apple") ? "Apple" : null));
        String family = sysctl("machdep.cpu.family");
        if (family != null) {
            put(values, Key.CPU_IDENTIFIER, "Family " + family
                    + " Model " + firstNonBlank(sysctl("machdep.cpu.model"), "?")
                    + " Stepping " + firstNonBlank(sysctl("machdep.cpu.stepping"), "?"));
        }
        Long hz = longValue(sysctl("hw.cpufrequency")); // Apple Silicon 上没有此项
        if (hz != null && hz > 0) {
            put(values, Key.CPU_MHZ, String.valueOf(hz / 1_000_000L));
        }
        put(values, Key.PHYSICAL_CORES, sysctl("hw.physicalcpu"));
        String vmm = sysctl("kern.hv_vmm_present");
        if ("1".equals(vmm)) {
            put(values, Key.VIRTUALIZATION_HINT, "hypervisor");
        } else if ("0".equals(vmm)) {
            put(values, Key.VIRTUALIZATION_HINT, "none");
        }

        String ioreg = run(StandardCharsets.UTF_8, unixTool("/usr/sbin/ioreg", "ioreg"),
                "-rd1", "-c", "IOPlatformExpertDevice");
        if (ioreg != null) {
            for (String line : ioreg.split("\\r?\\n")) {
                Matcher m = IOREG_VALUE.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                String raw = m.group(2).trim();
                if (raw.startsWith("<\"") && raw.endsWith("\">")) {
                    raw = raw.substring(2, raw.length() - 2);
                } else if (raw.startsWith("\"") && raw.endsWith("\"")) {
                    raw = raw.substring(1, raw.length() - 1);
                }
                switch (m.group(1)) {
                    case "IOPlatformUUID" -> put(values, Key.SYSTEM_UUID, raw);
                    case "manufacturer" -> put(values, Key.SYSTEM_MANUFACTURER, raw);
                    case "model" -> put(values, Key.SYSTEM_PRODUCT, raw);
                    default -> {
                    }
                }
            }
        }

        Map<String, String> swVers = new HashMap<>();
        String sw = run(StandardCharsets.UTF_8, unixTool("/usr/bin/sw_vers", "sw_vers"));
        if (sw != null) {
            for (String line : sw.split("\\r?\\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    swVers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }
        String productName = swVers.get("ProductName");
        if (productName != null) {
            put(values, Key.OS_DISPLAY, (productName + " " + swVers.getOrDefault("ProductVersion", "")).trim());
        }
        put(values, Key.OS_BUILD, swVers.get("BuildVersion"));

        probeMacProfiler(values);
    }

    /** system_profiler 的 JSON：启动 ROM 版本，及第一块内置磁盘（NVMe / SATA）的序列号与型号。 */
    private static void probeMacProfiler(Map<Key, String> values) {
        String out = run(StandardCharsets.UTF_8, unixTool("/usr/sbin/system_profiler", "system_profiler"),
                "-json", "SPHardwareDataType", "SPNVMeDataType", "SPSerialATADataType");
        if (out == null || out.isBlank()) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(out).getAsJsonObject();
            JsonArray hardware = root.has("SPHardwareDataType") && root.get("SPHardwareDataType").isJsonArray()
                    ? root.getAsJsonArray("SPHardwareDataType") : new JsonArray();
            if (hardware.size() > 0 && hardware.get(0).isJsonObject()) {
                put(values, Key.BIOS_VERSION, text(hardware.get(0).getAsJsonObject(), "boot_rom_version"));
            }
            List<JsonObject> drives = new ArrayList<>();
            collectDrives(root.get("SPNVMeDataType"), drives);
            collectDrives(root.get("SPSerialATADataType"), drives);
            JsonObject chosen = null;
            for (JsonObject drive : drives) {
                if (!"yes".equalsIgnoreCase(text(drive, "detachable_drive"))) {
                    chosen = drive;
                    break;
                }
            }
            if (chosen == null && !drives.isEmpty()) {
                chosen = drives.get(0);
            }
            if (chosen != null) {
                put(values, Key.DISK_SERIAL, text(chosen, "device_serial"));
                put(values, Key.DISK_ENUM, text(chosen, "device_model"));
            }
        } catch (Throwable t) {
            Log.debug("解析 system_profiler 输出失败: {}", t.toString());
        }
    }

    /** 递归收集带 device_serial 的磁盘条目（控制器下的 _items）。 */
    private static void collectDrives(JsonElement element, List<JsonObject> out) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectDrives(child, out);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("device_serial")) {
                out.add(object);
            }
            collectDrives(object.get("_items"), out);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e != null && e.isJsonPrimitive() ? clean(e.getAsString()) : null;
    }

    private static String sysctl(String name) {
        String out = run(StandardCharsets.UTF_8, unixTool("/usr/sbin/sysctl", "sysctl"), "-n", name);
        return out == null ? null : firstLineOf(out);
    }

    private static String unixTool(String path, String fallback) {
        return new File(path).isFile() ? path : fallback;
    }

    // ---------------------------------------------------------------- 子进程与文件

    /**
     * 运行一个子进程并返回其标准输出（不论退出码：systemd-detect-virt 在物理机上输出 "none" 并返回 1）。
     * 超时、启动失败或被中断时返回 null；超时的进程连同其子进程一并结束。
     */
    private static String run(Charset charset, String... command) {
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = builder.start();
            // wmic 等工具在标准输入未关闭时会一直等待。
            process.getOutputStream().close();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream stdout = process.getInputStream();
            Thread reader = new Thread(() -> {
                try (stdout) {
                    stdout.transferTo(buffer);
                } catch (IOException ignored) {
                    // 进程被结束时读流会中断
                }
            }, "valteren-probe-io");
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.debug("子进程 {} 超时（{} ms），已结束", command[0], PROCESS_TIMEOUT_MS);
                destroy(process);
                return null;
            }
            reader.join(1000);
            return new String(buffer.toByteArray(), charset);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            destroy(process);
            return null;
        } catch (Throwable t) {
            Log.debug("运行 {} 失败: {}", command[0], t.toString());
            destroy(process);
            return null;
        }
    }

    private static void destroy(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        } catch (Throwable ignored) {
            // 结束失败也不影响采集
        }
    }

    private static List<String> readLines(String path) {
        try {
            Path p = Paths.get(path);
            if (!Files.isReadable(p)) {
                return List.of();
            }
            return Files.readAllLines(p, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return List.of();
        }
    }

    private static String firstLine(String path) {
        try {
            Path p = Paths.get(path);
            if (!Files.isRegularFile(p) || !Files.isReadable(p)) {
                return null;
            }
            return firstLineOf(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    private static String firstLineOf(String text) {
        for (String line : text.split("\\r?\\n|\\r")) {
            String cleaned = clean(line);
            if (cleaned != null) {
                return cleaned;
            }
        }
        return null;
    }

    private static String modifiedTime(String path) {
        try {
            Path p = Paths.get(path);
            if (!Files.exists(p)) {
                return null;
            }
            return Instant.ofEpochMilli(Files.getLastModifiedTime(p).toMillis()).toString();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------------------------------------------------------- 小工具

    private static Os detectOs() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Os.WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) {
            return Os.MAC;
        }
        return Os.LINUX; // Linux、Android 及其他类 Unix：读不到的文件即为 null
    }

    private static void put(Map<Key, String> values, Key key, String value) {
        String cleaned = clean(value);
        if (cleaned != null) {
            values.put(key, cleaned);
        }
    }

    /** 去掉首尾空白与 NUL；空白串视为未知（null）。 */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.replace("\u0000", "").trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String firstNonBlank(String... candidates) {
        for (String candidate : candidates) {
            String cleaned = clean(candidate);
            if (cleaned != null) {
                return cleaned;
            }
        }
        return null;
    }

    private static Integer integer(String value) {
        Long number = longValue(value);
        return number == null || number > Integer.MAX_VALUE || number < Integer.MIN_VALUE
                ? null : number.intValue();
    }

    /** 十进制或 0x 开头的十六进制整数；无法解析为 null。 */
    private static Long longValue(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        try {
            if (cleaned.startsWith("0x") || cleaned.startsWith("0X")) {
                return Long.parseUnsignedLong(cleaned.substring(2), 16);
            }
            return Long.parseLong(cleaned);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
