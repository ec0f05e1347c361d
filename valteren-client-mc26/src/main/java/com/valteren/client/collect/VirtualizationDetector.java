package com.valteren.client.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 虚拟机 / 沙箱 / 云主机检测（多信号综合判定）。
 *
 * <p>判定依据是 MAC、BIOS、磁盘、CPU、显卡等硬件 / 底层指纹，而不是 Minecraft 游戏属性。
 * 每条命中信号都会被单独记录（signals 列表）。
 */
public final class VirtualizationDetector {

    private static final Map<String, String> MAC_OUIS = new LinkedHashMap<>();
    private static final Map<String, String> TEXT_KEYWORDS = new LinkedHashMap<>();
    private static final Map<String, String> CLOUD_KEYWORDS = new LinkedHashMap<>();
    private static final List<String> PLACEHOLDER_UUIDS;
    private static final String SRC_MAC = "mac";
    private static final String SRC_BIOS = "bios";
    private static final String SRC_UUID = "uuid";
    private static final String SRC_DISK = "disk";
    private static final String SRC_CPU = "cpu";
    private static final String SRC_GPU = "gpu";
    private static final String SRC_CLOUD = "cloud";
    private static final String SRC_SYSTEM = "system";

    static {
        MAC_OUIS.put("000569", "VMware");
        MAC_OUIS.put("000C29", "VMware");
        MAC_OUIS.put("001C14", "VMware");
        MAC_OUIS.put("005056", "VMware");
        MAC_OUIS.put("080027", "VirtualBox");
        MAC_OUIS.put("0A0027", "VirtualBox");
        MAC_OUIS.put("00155D", "Hyper-V");
        MAC_OUIS.put("00163E", "Xen");
        MAC_OUIS.put("0003FF", "Virtual PC");
        MAC_OUIS.put("525400", "QEMU/KVM");
        MAC_OUIS.put("001C42", "Parallels");
        MAC_OUIS.put("0242AC", "Docker");
        MAC_OUIS.put("02420A", "Docker");

        TEXT_KEYWORDS.put("vmware", "VMware");
        TEXT_KEYWORDS.put("virtualbox", "VirtualBox");
        TEXT_KEYWORDS.put("vbox", "VirtualBox");
        TEXT_KEYWORDS.put("innotek", "VirtualBox");
        TEXT_KEYWORDS.put("qemu", "QEMU/KVM");
        TEXT_KEYWORDS.put("kvm", "QEMU/KVM");
        TEXT_KEYWORDS.put("xen", "Xen");
        TEXT_KEYWORDS.put("parallels", "Parallels");
        TEXT_KEYWORDS.put("bhyve", "bhyve");
        TEXT_KEYWORDS.put("bochs", "Bochs");
        TEXT_KEYWORDS.put("virtual machine", "Hyper-V/通用虚拟机");
        TEXT_KEYWORDS.put("microsoft hv", "Hyper-V");
        TEXT_KEYWORDS.put("hyper-v", "Hyper-V");
        TEXT_KEYWORDS.put("openstack", "OpenStack");
        TEXT_KEYWORDS.put("virtual hd", "通用虚拟机");
        TEXT_KEYWORDS.put("virtual disk", "通用虚拟机");
        TEXT_KEYWORDS.put("virtual cpu", "通用虚拟机");
        TEXT_KEYWORDS.put("msft virtual", "Hyper-V");
        TEXT_KEYWORDS.put("vmware svga", "VMware");
        TEXT_KEYWORDS.put("virgl", "virtio/VM");
        TEXT_KEYWORDS.put("qxl", "QEMU/KVM");
        TEXT_KEYWORDS.put("cirrus logic", "通用虚拟机");
        TEXT_KEYWORDS.put("llvmpipe", "软件渲染(无显卡/VM)");
        TEXT_KEYWORDS.put("swiftshader", "软件渲染(无显卡/VM)");
        TEXT_KEYWORDS.put("microsoft basic render", "无显卡/VM");
        TEXT_KEYWORDS.put("software rasterizer", "软件渲染(无显卡/VM)");
        TEXT_KEYWORDS.put("sandboxie", "沙箱");
        TEXT_KEYWORDS.put("windows sandbox", "Windows Sandbox");
        TEXT_KEYWORDS.put("cuckoo", "沙箱");

        CLOUD_KEYWORDS.put("amazon ec2", "AWS EC2");
        CLOUD_KEYWORDS.put("amazon", "AWS");
        CLOUD_KEYWORDS.put("google compute", "GCP");
        CLOUD_KEYWORDS.put("googlecloud", "GCP");
        CLOUD_KEYWORDS.put("microsoft corporation", null);
        CLOUD_KEYWORDS.put("azure", "Azure");
        CLOUD_KEYWORDS.put("digitalocean", "DigitalOcean");
        CLOUD_KEYWORDS.put("vultr", "Vultr");
        CLOUD_KEYWORDS.put("linode", "Linode");
        CLOUD_KEYWORDS.put("alibaba", "阿里云");
        CLOUD_KEYWORDS.put("aliyun", "阿里云");
        CLOUD_KEYWORDS.put("tencent", "腾讯云");
        CLOUD_KEYWORDS.put("huawei cloud", "华为云");
        CLOUD_KEYWORDS.put("oraclecloud", "Oracle Cloud");

        PLACEHOLDER_UUIDS = List.of(
                "00000000-0000-0000-0000-000000000000",
                "03000200-0400-0500-0006-000700080009",
                "ffffffff-ffff-ffff-ffff-ffffffffffff",
                "00020003-0004-0005-0006-000700080009");
    }

    private VirtualizationDetector() {}

    public record Verdict(boolean virtual, String type, String confidence, List<String> signals) {}

    /** 对采集上下文做多信号综合判定。 */
    public static Verdict detect(List<HardwareCollector.MacEntry> macs, String cpuBrand,
                                 String gpuRenderer, String gpuVendor, String diskSerial, String hostname) {
        List<String> signals = new ArrayList<>();
        Map<String, Integer> typeVotes = new LinkedHashMap<>();

        // 1. 物理网卡 MAC 命中虚拟化 OUI（高权重）。
        if (macs != null) {
            for (HardwareCollector.MacEntry mac : macs) {
                if (!mac.physical()) continue;
                String norm = mac.normalized();
                String prefix = norm.substring(0, 6);
                String hypervisor = MAC_OUIS.get(prefix);
                if (hypervisor != null) {
                    signals.add("物理网卡 MAC 前缀 " + prefix + " 属于 " + hypervisor);
                    typeVotes.merge(hypervisor, 3, Integer::sum);
                    countSource(typeVotes, SRC_MAC);
                }
            }
        }

        // 2-6. 各项字符串 / 占位值多信号匹配。
        matchText(signals, typeVotes, SRC_BIOS, "BIOS 厂商", HardwareProbe.biosVendor());
        matchText(signals, typeVotes, SRC_BIOS, "系统厂商", HardwareProbe.systemManufacturer());
        matchText(signals, typeVotes, SRC_BIOS, "系统型号", HardwareProbe.systemProduct());
        matchText(signals, typeVotes, SRC_BIOS, "主板厂商", HardwareProbe.boardVendor());
        matchText(signals, typeVotes, SRC_BIOS, "BIOS 版本", HardwareProbe.biosVersion());

        String systemUuid = HardwareProbe.systemUuid();
        if (systemUuid != null && PLACEHOLDER_UUIDS.contains(systemUuid.toLowerCase(Locale.ROOT))) {
            signals.add("SMBIOS 系统 UUID 是占位值（" + systemUuid + "）");
            typeVotes.merge("通用虚拟机", 2, Integer::sum);
            countSource(typeVotes, SRC_UUID);
        }

        matchText(signals, typeVotes, SRC_DISK, "磁盘驱动", HardwareProbe.diskEnum());
        matchText(signals, typeVotes, SRC_DISK, "磁盘序列号", diskSerial);
        matchText(signals, typeVotes, SRC_CPU, "CPU 型号", cpuBrand);
        matchText(signals, typeVotes, SRC_GPU, "显卡", gpuRenderer);
        matchText(signals, typeVotes, SRC_GPU, "显卡厂商", gpuVendor);

        // 7. 云主机关键字（系统型号/主机名命中云厂商关键词）。
        matchCloud(signals, typeVotes, "系统型号", HardwareProbe.systemProduct());
        matchCloud(signals, typeVotes, "主机名", hostname);

        // 8. 系统级确认（权威，单独命中即判定虚拟化）：systemd-detect-virt / hv_vmm_present。
        String hostHint = HardwareProbe.virtualizationHint();
        if (hostHint != null && !hostHint.isBlank()) {
            String lower = hostHint.toLowerCase(Locale.ROOT);
            if (lower.equals("none")) {
                // 操作系统明确声明是物理机，直接返回，不再被关键字推断覆盖。
                return new Verdict(false, "物理机", "high", List.of());
            }
            signals.add("systemd-detect-virt / hv_vmm_present = " + hostHint);
            typeVotes.merge(hostHint, 4, Integer::sum);
            countSource(typeVotes, SRC_SYSTEM);
        }

        if (signals.isEmpty()) {
            return new Verdict(false, "物理机", "high", List.of());
        }

        // 取权重最高的虚拟化类型，置信度按来源数量递增。
        String type = "虚拟环境";
        int best = 0;
        for (Map.Entry<String, Integer> e : typeVotes.entrySet()) {
            if (isSourceKey(e.getKey()) || e.getValue() <= best) continue;
            best = e.getValue();
            type = e.getKey();
        }
        String confidence = confidenceOf(typeVotes, best);
        if ("low".equals(confidence)) {
            type = "疑似虚拟环境";
        }
        return new Verdict(true, type, confidence, signals);
    }

    // 置信度：来源数量越多越高。
    // 2+ 个来源或命中权威源（system）= 高；仅 1 个来源且最高权重 >= 3 = 中；其余 = 低。
    private static String confidenceOf(Map<String, Integer> votes, int bestWeight) {
        int sources = 0;
        for (String key : votes.keySet()) if (isSourceKey(key)) sources++;
        boolean authoritative = votes.containsKey("src:" + SRC_SYSTEM);
        if (sources >= 2 || authoritative) return "high";
        if (sources == 1 && bestWeight >= 3) return "medium";
        return "low";
    }

    private static void countSource(Map<String, Integer> votes, String source) {
        votes.merge("src:" + source, 1, Integer::sum);
    }

    private static boolean isSourceKey(String key) {
        return key.startsWith("src:");
    }

    private static void matchText(List<String> signals, Map<String, Integer> typeVotes,
                                  String source, String scope, String value) {
        if (value == null || value.isBlank()) return;
        String lower = value.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : TEXT_KEYWORDS.entrySet()) {
            if (entry.getValue() == null) continue;
            if (lower.contains(entry.getKey())) {
                String signal = scope + " 命中 \"" + entry.getKey() + "\"（" + entry.getValue() + "）";
                if (!signals.contains(signal)) {
                    signals.add(signal);
                    int weight = entry.getKey().length() > 4 ? 2 : 1;
                    typeVotes.merge(entry.getValue(), weight, Integer::sum);
                    countSource(typeVotes, source);
                }
            }
        }
    }

    // 云主机关键字命中（云主机也算虚拟化）。
    private static void matchCloud(List<String> signals, Map<String, Integer> typeVotes,
                                   String scope, String value) {
        if (value == null || value.isBlank()) return;
        String lower = value.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : CLOUD_KEYWORDS.entrySet()) {
            if (entry.getValue() == null) continue;
            if (lower.contains(entry.getKey())) {
                String signal = scope + " 命中云厂商关键字 \"" + entry.getKey() + "（" + entry.getValue()
                        + "）\"";
                if (!signals.contains(signal)) {
                    signals.add(signal);
                    typeVotes.merge(entry.getValue(), 3, Integer::sum);
                    countSource(typeVotes, SRC_CLOUD);
                }
            }
        }
    }

    public static JsonObject toJson(Verdict verdict) {
        JsonObject object = new JsonObject();
        object.addProperty("virtual", verdict.virtual());
        object.addProperty("type", verdict.type());
        object.addProperty("confidence", verdict.confidence());
        JsonArray signals = new JsonArray();
        verdict.signals().forEach(signals::add);
        object.add("signals", signals);
        return object;
    }
}
