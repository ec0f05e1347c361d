package com.valteren.client.collect;

import com.valteren.client.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取本机硬件与系统标识：主机名、机器 GUID、系统 UUID、BIOS / 主板、磁盘、CPU、系统版本、虚拟化提示。
 *
 * <p>Linux 上读文件即得的项在类加载时读一次；需要起子进程的项（reg、PowerShell、sysctl、ioreg、
 * systemd-detect-virt）只在 {@link #warmUp(Runnable)} 的后台线程里跑一次，跑完前为 null。
 * 每个子进程都有超时；读不到或为空白的值一律为 null。
 */
public final class HardwareProbe {

    /** 一个磁盘根目录的容量（MB）。 */
    public record DiskInfo(String path, long totalMb, long freeMb, long usableMb) {
    }

    /** 单个子进程的最长运行时间。 */
    private static final long PROCESS_TIMEOUT_MS = 5000;

    private static final long MB = 1024L * 1024L;

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final boolean WINDOWS = OS_NAME.startsWith("windows");
    private static final boolean MAC = OS_NAME.startsWith("mac");

    /** 子进程输出按系统本地编码解码（中文 Windows 为 GBK）。 */
    private static final Charset NATIVE =
            Charset.forName(System.getProperty("sun.jnu.encoding", Charset.defaultCharset().name()));

    /** reg query 输出中的一行值：名称、类型、数据（以 4 个空格分隔）。 */
    private static final Pattern REG_VALUE = Pattern.compile("^\\s+(.+?)\\s{4}(REG_\\w+)\\s{4}(.*)$");

    /** ioreg 输出中的一行属性："key" = "value" 或 &lt;"value"&gt;。 */
    private static final Pattern IOREG_VALUE = Pattern.compile("^\\s*\"(\\w+)\" = <?\"([^\"]*)\"");

    private static final AtomicBoolean WARM_STARTED = new AtomicBoolean(false);

    /** 已知的值，键为取值方法名。 */
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    static {
        put("hostname", firstNonBlank(System.getenv("COMPUTERNAME"), System.getenv("HOSTNAME"),
                WINDOWS ? null : firstLine("/etc/hostname")));
        if (!WINDOWS && !MAC) {
            try {
                readLinuxFiles();
            } catch (Throwable t) {
                Log.debug("读取本机硬件文件失败: {}", t.toString());
            }
        }
    }

    private HardwareProbe() {
    }

    /** 主机名：后台探针结束后取 InetAddress.getLocalHost()，之前取环境变量或 /etc/hostname。 */
    public static String hostname() { return VALUES.get("hostname"); }

    /** 系统安装标识：Windows 的 MachineGuid，Linux 的 /etc/machine-id。 */
    public static String machineGuid() { return VALUES.get("machineGuid"); }

    /** SMBIOS 系统 UUID。 */
    public static String systemUuid() { return VALUES.get("systemUuid"); }

    /** 主磁盘序列号。 */
    public static String diskSerial() { return VALUES.get("diskSerial"); }

    /** 主磁盘的驱动 / 枚举描述（Windows 为 Disk\Enum\0，Linux 为 "厂商 型号 (驱动)"）。 */
    public static String diskEnum() { return VALUES.get("diskEnum"); }

    public static String biosVendor() { return VALUES.get("biosVendor"); }

    public static String biosVersion() { return VALUES.get("biosVersion"); }

    public static String biosDate() { return VALUES.get("biosDate"); }

    public static String systemManufacturer() { return VALUES.get("systemManufacturer"); }

    public static String systemProduct() { return VALUES.get("systemProduct"); }

    public static String boardVendor() { return VALUES.get("boardVendor"); }

    /** CPU 品牌全名。 */
    public static String cpuBrand() { return VALUES.get("cpuBrand"); }

    public static String cpuVendor() { return VALUES.get("cpuVendor"); }

    /** CPU 标识（Family / Model / Stepping）。 */
    public static String cpuIdentifier() { return VALUES.get("cpuIdentifier"); }

    /** CPU 主频（MHz）；未知为 null。 */
    public static Integer cpuMhz() { return integer(VALUES.get("cpuMhz")); }

    /** 物理核心数；未知为 null。 */
    public static Integer physicalCores() { return integer(VALUES.get("physicalCores")); }

    /** 系统显示名，如 "Windows 11 Pro 23H2"、"Debian GNU/Linux 12 (bookworm)"、"macOS 14.2.1"。 */
    public static String osDisplay() { return VALUES.get("osDisplay"); }

    public static String osBuild() { return VALUES.get("osBuild"); }

    public static String osEdition() { return VALUES.get("osEdition"); }

    /** 系统安装时间（ISO-8601 UTC，仅 Windows）；未知为 null。 */
    public static String osInstallDate() { return VALUES.get("osInstallDate"); }

    public static String osRegisteredOwner() { return VALUES.get("osRegisteredOwner"); }

    /**
     * 系统自报的虚拟化类型：Linux 为 systemd-detect-virt 的输出（物理机为 "none"），
     * macOS 由 kern.hv_vmm_present 得出（1 为 "hypervisor"，0 为 "none"）；其余为 null。
     */
    public static String virtualizationHint() { return VALUES.get("virtualizationHint"); }

    /** 各磁盘根目录的总容量、剩余与可用空间。 */
    public static List<DiskInfo> disks() {
        List<DiskInfo> out = new ArrayList<>();
        for (File root : File.listRoots()) {
            long total = root.getTotalSpace();
            if (total > 0) { // 跳过空光驱、未就绪的卷
                out.add(new DiskInfo(root.getPath(), total / MB, root.getFreeSpace() / MB,
                        root.getUsableSpace() / MB));
            }
        }
        return out;
    }

    /** 在后台守护线程里跑一次慢速探针（仅第一次调用生效），完成后执行 onReady。 */
    public static void warmUp(Runnable onReady) {
        if (!WARM_STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                put("hostname", InetAddress.getLocalHost().getHostName());
            } catch (Throwable t) {
                Log.debug("InetAddress.getLocalHost() 失败: {}", t.toString());
            }
            try {
                if (WINDOWS) {
                    probeWindows();
                } else if (MAC) {
                    probeMac();
                } else {
                    put("virtualizationHint", firstLineOf(run("systemd-detect-virt")));
                }
            } catch (Throwable t) {
                Log.debug("后台硬件探针出错: {}", t.toString());
            }
            Log.debug("后台硬件探针完成，取得 {} 项", VALUES.size());
            onReady.run();
        }, "valteren-probe");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // ---------------------------------------------------------------- Linux

    private static void readLinuxFiles() {
        put("machineGuid", firstLine("/etc/machine-id"));
        // product_uuid 通常只有 root 可读，普通用户读不到即为 null。
        put("systemUuid", firstLine("/sys/class/dmi/id/product_uuid"));
        put("biosVendor", firstLine("/sys/class/dmi/id/bios_vendor"));
        put("biosVersion", firstLine("/sys/class/dmi/id/bios_version"));
        put("biosDate", firstLine("/sys/class/dmi/id/bios_date"));
        put("systemManufacturer", firstLine("/sys/class/dmi/id/sys_vendor"));
        put("systemProduct", firstLine("/sys/class/dmi/id/product_name"));
        put("boardVendor", firstLine("/sys/class/dmi/id/board_vendor"));

        // 每个逻辑处理器一段；physical id 在 core id 之前，二者组合去重即物理核心。
        List<String> cpuInfo = readLines("/proc/cpuinfo");
        Map<String, String> cpu = keyValues(cpuInfo, ':');
        Set<String> cores = new HashSet<>();
        String physicalId = "0";
        for (String line : cpuInfo) {
            if (line.startsWith("physical id")) {
                physicalId = line.substring(line.indexOf(':') + 1).trim();
            } else if (line.startsWith("core id")) {
                cores.add(physicalId + ":" + line.substring(line.indexOf(':') + 1).trim());
            }
        }
        put("cpuBrand", cpu.get("model name"));
        put("cpuVendor", cpu.get("vendor_id"));
        if (cpu.containsKey("cpu family")) {
            put("cpuIdentifier", System.getProperty("os.arch") + " Family " + cpu.get("cpu family")
                    + " Model " + cpu.get("model") + " Stepping " + cpu.get("stepping"));
        }
        if (cpu.containsKey("cpu MHz")) {
            put("cpuMhz", String.valueOf(Math.round(Double.parseDouble(cpu.get("cpu MHz")))));
        }
        if (!cores.isEmpty()) {
            put("physicalCores", String.valueOf(cores.size()));
        }

        Map<String, String> release = keyValues(readLines("/etc/os-release"), '=');
        release.replaceAll((k, v) -> v.replaceAll("^[\"']|[\"']$", ""));
        put("osDisplay", release.get("PRETTY_NAME"));
        put("osBuild", firstNonBlank(release.get("BUILD_ID"), release.get("VERSION_ID")));
        put("osEdition", release.get("VARIANT"));

        // 主磁盘：/sys/block 里按名称排序的第一块非虚拟、不可移动的块设备。
        File[] devices = new File("/sys/block").listFiles();
        if (devices == null) {
            return;
        }
        Arrays.sort(devices);
        for (File dev : devices) {
            String base = dev.getPath();
            if (readLink(base).contains("/devices/virtual/") || "1".equals(firstLine(base + "/removable"))) {
                continue;
            }
            put("diskSerial", firstNonBlank(firstLine(base + "/serial"), firstLine(base + "/device/serial")));
            String vendor = firstLine(base + "/device/vendor");
            String model = firstLine(base + "/device/model");
            String driver = readLink(base + "/device/driver");
            put("diskEnum", ((vendor == null ? "" : vendor) + " " + (model == null ? "" : model)
                    + (driver.isEmpty() ? "" : " (" + new File(driver).getName() + ")")).replaceAll("\\s+", " "));
            return;
        }
    }

    /** 符号链接的目标（相对链接按原样）；不是链接或读不到时为空串。 */
    private static String readLink(String path) {
        try {
            return Files.readSymbolicLink(Path.of(path)).toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // ---------------------------------------------------------------- Windows

    private static void probeWindows() {
        Map<String, String> current = regQuery("HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion");
        String product = current.get("ProductName");
        String release = current.get("DisplayVersion");
        put("osDisplay", product == null || release == null ? product : product + " " + release);
        put("osBuild", current.get("CurrentBuild"));
        put("osEdition", current.get("EditionID"));
        put("osRegisteredOwner", current.get("RegisteredOwner"));
        String installed = current.get("InstallDate");
        if (installed != null) {
            put("osInstallDate", Instant.ofEpochSecond(Long.parseLong(installed)).toString());
        }
        put("machineGuid", regQuery("HKLM\\SOFTWARE\\Microsoft\\Cryptography").get("MachineGuid"));

        Map<String, String> cpu = regQuery("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
        put("cpuBrand", cpu.get("ProcessorNameString"));
        put("cpuVendor", cpu.get("VendorIdentifier"));
        put("cpuIdentifier", cpu.get("Identifier"));
        put("cpuMhz", cpu.get("~MHz"));

        Map<String, String> bios = regQuery("HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS");
        put("biosVendor", bios.get("BIOSVendor"));
        put("biosVersion", bios.get("BIOSVersion"));
        put("biosDate", bios.get("BIOSReleaseDate"));
        put("systemManufacturer", bios.get("SystemManufacturer"));
        put("systemProduct", bios.get("SystemProductName"));
        put("boardVendor", bios.get("BaseBoardManufacturer"));
        // 第一块磁盘的 PnP 枚举名，如 SCSI\Disk&Ven_NVMe&Prod_Samsung_SSD_970\...
        put("diskEnum", regQuery("HKLM\\SYSTEM\\CurrentControlSet\\Services\\disk\\Enum").get("0"));

        // 系统 UUID、第一块磁盘序列号与物理核心数：一次 PowerShell Get-CimInstance。
        String script = String.join("\n",
                "$p = Get-CimInstance Win32_ComputerSystemProduct",
                "$d = Get-CimInstance Win32_DiskDrive | Sort-Object Index | Select-Object -First 1",
                "'UUID=' + $p.UUID",
                "'SerialNumber=' + $d.SerialNumber",
                "'NumberOfCores=' + (Get-CimInstance Win32_Processor | Measure-Object NumberOfCores -Sum).Sum");
        String out = run("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
                Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)));
        Map<String, String> cim = keyValues(out == null ? List.of() : out.lines().toList(), '=');
        put("systemUuid", cim.get("UUID"));
        put("diskSerial", cim.get("SerialNumber"));
        put("physicalCores", cim.get("NumberOfCores"));
    }

    /** reg query 一个键下的全部值；REG_DWORD 转成十进制。 */
    private static Map<String, String> regQuery(String key) {
        Map<String, String> values = new HashMap<>();
        String out = run("reg", "query", key);
        for (String line : out == null ? List.<String>of() : out.lines().toList()) {
            Matcher m = REG_VALUE.matcher(line);
            if (m.matches()) {
                String data = m.group(3).trim();
                values.put(m.group(1).trim(), m.group(2).equals("REG_DWORD")
                        ? String.valueOf(Long.decode(data)) : data);
            }
        }
        return values;
    }

    // ---------------------------------------------------------------- macOS

    private static void probeMac() {
        put("cpuBrand", sysctl("machdep.cpu.brand_string"));
        put("cpuVendor", sysctl("machdep.cpu.vendor"));
        String hz = sysctl("hw.cpufrequency"); // Apple Silicon 上没有此项
        put("cpuMhz", hz == null ? null : String.valueOf(Long.parseLong(hz) / 1_000_000L));
        put("physicalCores", sysctl("hw.physicalcpu"));
        String version = sysctl("kern.osproductversion");
        put("osDisplay", version == null ? null : "macOS " + version);
        put("osBuild", sysctl("kern.osversion"));
        String vmm = sysctl("kern.hv_vmm_present");
        put("virtualizationHint", "1".equals(vmm) ? "hypervisor" : "0".equals(vmm) ? "none" : null);

        String ioreg = run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
        for (String line : ioreg == null ? List.<String>of() : ioreg.lines().toList()) {
            Matcher m = IOREG_VALUE.matcher(line);
            if (m.find()) {
                switch (m.group(1)) {
                    case "IOPlatformUUID" -> put("systemUuid", m.group(2));
                    case "manufacturer" -> put("systemManufacturer", m.group(2));
                    case "model" -> put("systemProduct", m.group(2));
                    default -> {
                    }
                }
            }
        }
    }

    private static String sysctl(String name) {
        return firstLineOf(run("sysctl", "-n", name));
    }

    // ---------------------------------------------------------------- 子进程与文件

    /**
     * 运行一个子进程，返回其标准输出（不论退出码：systemd-detect-virt 在物理机上输出 "none" 并返回 1）。
     * 超时、启动失败时返回 null；超时的进程连同其子进程一并结束。
     */
    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            if (!process.waitFor(PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                Log.debug("子进程 {} 超时（{} ms），已结束", command[0], PROCESS_TIMEOUT_MS);
                return null;
            }
            return new String(process.getInputStream().readAllBytes(), NATIVE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            Log.debug("运行 {} 失败: {}", command[0], t.toString());
            return null;
        }
    }

    private static List<String> readLines(String path) {
        try {
            return Files.readAllLines(Path.of(path), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return List.of();
        }
    }

    private static String firstLine(String path) {
        List<String> lines = readLines(path);
        return lines.isEmpty() ? null : clean(lines.get(0));
    }

    private static String firstLineOf(String text) {
        return text == null ? null : text.lines().map(HardwareProbe::clean).filter(l -> l != null)
                .findFirst().orElse(null);
    }

    /** "键 分隔符 值" 形式的行，同一键取第一次出现的值。 */
    private static Map<String, String> keyValues(List<String> lines, char separator) {
        Map<String, String> values = new HashMap<>();
        for (String line : lines) {
            int at = line.indexOf(separator);
            if (at > 0) {
                values.putIfAbsent(line.substring(0, at).trim(), line.substring(at + 1).trim());
            }
        }
        return values;
    }

    private static void put(String key, String value) {
        String cleaned = clean(value);
        if (cleaned != null) {
            VALUES.put(key, cleaned);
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
            if (clean(candidate) != null) {
                return clean(candidate);
            }
        }
        return null;
    }

    private static Integer integer(String value) {
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
