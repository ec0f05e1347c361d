/*
 * Answers a server challenge by collecting client, player, consent and machine data into a JSON
 * report, signing it and sending it to the server in numbered pieces. onChallenge checks protocol
 * version, the enabled switch, the nonce and consent, then asks buildPayloadBase64 for an encoded
 * report. buildPayloadBase64 calls buildReport at falling detail levels until the base64 fits. A
 * Draft records which sections were added or omitted, and sections turns that record into the
 * report's "sections" block. The signed envelope then goes to sendChunks, which base64-encodes it
 * again and splits it under one random report id.
 */
package com.valteren.client.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.crypto.Hmac;
import com.valteren.client.crypto.Sha256;
import com.valteren.client.integrity.RuntimeIntegrity;
import com.valteren.client.net.Handshake;
import com.valteren.client.net.NoticeGate;
import com.valteren.client.net.ReportProtocol;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;
import com.valteren.client.util.SelfInfo;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds, signs and sends the client report in response to a server
 * challenge.
 *
 * Sections disabled in config.collect.* are omitted from the payload rather
 * than sent blank, and the "sections" block records which sections are
 * present and which were omitted.
 */
public final class ReportBuilder {

	/**
	 * Shared by onChallenge and sendChunks to serialize the envelope and each chunk; the report
	 * body itself is serialized with JsonObject.toString in encode.
	 */
	private static final Gson GSON = new GsonBuilder().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Section keys, used both as report field names and as the entries of the present and omitted
	 * lists, so one constant keeps the two in step.
	 */
	private static final String S_SOURCE = "source";
	private static final String S_PLAYER = "player";
	private static final String S_CONSENT = "consent";
	private static final String S_CLIENT = "client";
	private static final String S_HARDWARE = "hardware";
	private static final String S_ENVIRONMENT = "environment";
	private static final String S_SYSTEM = "system";
	private static final String S_GPU = "gpu";
	private static final String S_INTEGRITY = "integrity";
	private static final String S_MODS = "mods";
	private static final String S_MODS_DIR = "modsDirectory";
	private static final String S_RESOURCE_PACKS = "resourcePacks";
	private static final String S_SHADERS = "shaderPacks";

	/** Fingerprint definition generation, sent as "hwidScheme". */
	private static final int HWID_SCHEME = 1;

	/**
	 * Largest base64 payload sent before the report is degraded; the envelope
	 * around it, base64 again, must still fit in 128 chunks of 16,000 chars.
	 */
	private static final int MAX_BASE64_CHARS = 1_500_000;

	/** Report detail level, lowered when the report is too large. */
	private enum Level { FULL, COMPACT, MINIMAL }

	private ReportBuilder() {
	}

	/** Handles a server challenge: builds, signs and sends the report. */
	public static void onChallenge(String challengeJson) {
		// Read once here; buildReport reads the config again for each level it builds.
		ClientConfig cfg = ClientConfig.get();
		try {
			JsonObject challenge = JsonParser.parseString(challengeJson).getAsJsonObject();
			// A challenge without "v" counts as version 0, so it is ignored unless the protocol
			// version is 0.
			int serverVersion = challenge.has("v") ? challenge.get("v").getAsInt() : 0;
			if (serverVersion != ReportProtocol.VERSION) {
				Log.warn("服务端协议版本 {} 与客户端 {} 不一致，已忽略",
						serverVersion, ReportProtocol.VERSION);
				return; // old/new server — don't guess the wire format
			}
			if (!cfg.enabled) {
				Log.info("上报已在配置中关闭（enabled=false），跳过");
				return;
			}
			String nonce = challenge.has("nonce") ? challenge.get("nonce").getAsString() : null;
			if (nonce == null || nonce.isEmpty()) {
				Log.warn("服务端下发的挑战码为空，已忽略");
				return;
			}
			// Marked before the consent check, so a challenge counts as received even when consent
			// is still pending and nothing is sent.
			Handshake.markChallengeReceived();
			if (!NoticeGate.checkConsent(challenge)) {
				// No consent moment -> no data leaves the client.
				Log.info("尚未接受信息采集说明，本次不上报（等待玩家在弹窗中确认）");
				return;
			}

			// Null means building failed and the error is already logged; a size problem alone
			// never yields null, because MINIMAL is returned whatever its size.
			String payloadB64 = buildPayloadBase64();
			if (payloadB64 == null) {
				return; // already logged
			}

			// Joining the nonce with the payload ties the signature to this one challenge, so the
			// same payload under another nonce would not verify; the fingerprint logged next lets
			// both sides compare signing inputs without logging them.
			String signingInput = nonce + ":" + payloadB64;
			String sig = Hmac.sign(cfg.effectiveSecret(), signingInput);
			Log.info("签名输入：nonce {} 字符，payload {} 字符，指纹 {}",
					nonce.length(), payloadB64.length(), SelfInfo.fingerprint(signingInput));

			JsonObject responseJson = new JsonObject();
			responseJson.addProperty("v", ReportProtocol.VERSION);
			responseJson.addProperty("nonce", nonce);
			responseJson.addProperty("payload", payloadB64);
			responseJson.addProperty("sig", sig);

			// Any exception from parsing, signing or sending ends up in the catch below, so a bad
			// challenge is logged and the report is dropped instead of the failure spreading to
			// the caller.
			sendChunks(GSON.toJson(responseJson));
		} catch (Throwable t) {
			Log.error("处理挑战码失败", t);
		}
	}

	/**
	 * Encodes the report within the size bound, lowering the level step by
	 * step instead of truncating. Degraded reports record what was dropped
	 * in their "sections" block.
	 */
	private static String buildPayloadBase64() {
		try {
			// Each attempt rebuilds the whole report and calls the collectors again rather than
			// trimming the previous JSON. For example, 1,700,000 chars at FULL causes a COMPACT
			// rebuild without the mods directory and integrity; if that is still too large,
			// MINIMAL is sent unchecked, and sendChunks enforces the final limit.
			String b64 = encode(buildReport(Level.FULL));
			if (b64.length() <= MAX_BASE64_CHARS) {
				return b64;
			}
			Log.warn("上报内容偏大（{} 字符），省略 mods 目录明细与哈希后重试", b64.length());
			b64 = encode(buildReport(Level.COMPACT));
			if (b64.length() <= MAX_BASE64_CHARS) {
				return b64;
			}
			Log.warn("压缩后仍偏大（{} 字符），改为只上报核心信息", b64.length());
			return encode(buildReport(Level.MINIMAL));
		} catch (Throwable t) {
			Log.error("组装上报数据失败", t);
			return null;
		}
	}

	private static String encode(JsonObject report) {
		// The report is sent as base64 of its UTF-8 JSON, and that exact string is what gets
		// signed, so the server must verify before decoding.
		return Base64.getEncoder().encodeToString(report.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Report under construction, tracking which sections were added and
	 * which were omitted.
	 */
	private static final class Draft {

		final JsonObject root = new JsonObject();
		/**
		 * Ordered lists that skip duplicates, so a section recorded twice appears once, in the
		 * order it was first recorded.
		 */
		final List<String> present = new ArrayList<>();
		final List<String> omitted = new ArrayList<>();

		boolean degraded;

		void add(String section, JsonElement value) {
			// A repeated add replaces the earlier value in root, and the present list still holds
			// the name only once.
			root.add(section, value);
			if (!present.contains(section)) {
				present.add(section);
			}
		}
		void omit(String section) {
			if (!omitted.contains(section)) {
				omitted.add(section);
			}
		}
	}

	private static JsonObject buildReport(Level level) {
		ClientConfig cfg = ClientConfig.get();
		Draft d = new Draft();

		// Only MINIMAL changes most branches below; COMPACT differs from FULL just in dropping
		// integrity and the mods directory listing.
		boolean minimal = level == Level.MINIMAL;

		d.root.addProperty("v", ReportProtocol.VERSION);
		JsonObject source = new JsonObject();
		source.addProperty("role", SelfInfo.ROLE_MOD);
		source.addProperty("id", "valteren");
		source.addProperty("label", SelfInfo.LABEL);
		source.addProperty("version", SelfInfo.version());
		source.addProperty("handler", SelfInfo.handler());
		source.addProperty("format", ReportProtocol.FORMAT);
		d.add(S_SOURCE, source);
		// Player name and UUID only; no tokens or session id.
		JsonObject player = new JsonObject();
		// Failures reading the name or UUID are swallowed so the report still goes out with
		// whichever fields were read; singleplayer is read outside the try and is always written.
		try {
			String userName = Platform.client().userName();
			if (userName != null && !userName.isEmpty()) {
				player.addProperty("name", userName);
			}
			String userUuid = Platform.client().userUuid();
			if (userUuid != null && !userUuid.isEmpty()) {
				player.addProperty("uuid", userUuid);
			}
		} catch (Throwable ignored) {
		}
		player.addProperty("singleplayer", Platform.client().singleplayer());
		d.add(S_PLAYER, player);
		// The consent moment, recorded with the data it authorized.
		JsonObject consent = new JsonObject();
		// The notice hash and time are included only when accepted, so a false "accepted" comes
		// with no other consent fields.
		consent.addProperty("accepted", NoticeGate.hasAccepted());
		if (NoticeGate.hasAccepted()) {
			consent.addProperty("noticeHash", ClientConfig.get().acceptedNoticeHash);
			consent.addProperty("acceptedAt", ClientConfig.get().acceptedNoticeAt);
		}
		d.add(S_CONSENT, consent);
		JsonObject client = new JsonObject();
		client.addProperty("brand", Platform.loader().loaderName());
		client.addProperty("mcVersion", SelfInfo.mcVersion());
		client.addProperty("fabricLoader", SelfInfo.loaderVersion());
		client.addProperty("development", Platform.loader().development());
		client.addProperty("language", Platform.client().languageCode());
		client.addProperty("reportAt", System.currentTimeMillis());
		d.add(S_CLIENT, client);

		// Interfaces are scanned once when either switch is on and shared by the hardware section
		// and the virtualization check.
		List<HardwareCollector.MacEntry> nics = cfg.collect.network || cfg.collect.localIps
				? HardwareCollector.collectNetwork(Platform.client().serverAddress()) : List.of();
		JsonObject hardware = hardware(cfg, nics);
		d.add(S_HARDWARE, hardware);

		if (cfg.collect.virtualization && !minimal) {
			JsonObject gpu0 = GpuCollector.snapshot();
			String gpuRenderer = gpu0 != null && gpu0.has("renderer") ? gpu0.get("renderer").getAsString() : null;
			String gpuVendor = gpu0 != null && gpu0.has("vendor") ? gpu0.get("vendor").getAsString() : null;
			// Interfaces reach the detector only when collect.network is on, so turning on
			// localIps alone does not expose MACs to this check.
			VirtualizationDetector.Verdict v = VirtualizationDetector.detect(
					cfg.collect.network ? nics : List.of(), HardwareProbe.cpuBrand(), gpuRenderer, gpuVendor,
					HardwareProbe.diskSerial(), HardwareProbe.hostname());
			JsonObject env = new JsonObject();
			env.add("virtualization", VirtualizationDetector.toJson(v));
			d.add(S_ENVIRONMENT, env);
		} else {
			d.omit(S_ENVIRONMENT);
		}

		// The system section is collected at every level because the fingerprint below reads
		// machine, cpu and os from it.
		JsonObject system = SystemCollector.collect();
		d.add(S_SYSTEM, system);

		if (minimal) {
			d.omit(S_GPU);
		} else {
			// A null snapshot leaves "gpu" out of the report.
			JsonObject gpu = GpuCollector.snapshot();
			if (gpu != null) {
				d.add(S_GPU, gpu);
			}
		}

		// Only the full level carries the integrity snapshot.
		if (cfg.collect.integrity && level == Level.FULL) {
			d.add(S_INTEGRITY, RuntimeIntegrity.report());
		} else {
			d.omit(S_INTEGRITY);
		}

		if (minimal) {
			d.omit(S_MODS);
			d.omit(S_MODS_DIR);
			d.omit(S_RESOURCE_PACKS);
			d.omit(S_SHADERS);
		} else {
			if (cfg.collect.mods) {
				d.add(S_MODS, ModCollector.collectMods());
			} else {
				d.omit(S_MODS);
			}
			if (cfg.collect.modsDirJars && level == Level.FULL) {
				d.add(S_MODS_DIR, ModCollector.modsDirJarsJson());
			} else {
				d.omit(S_MODS_DIR);
			}
			if (cfg.collect.resourcePacks) {
				JsonArray packs = new JsonArray();
				for (String p : ModCollector.enabledResourcePacks()) {
					packs.add(p);
				}
				d.add(S_RESOURCE_PACKS, packs);
				JsonArray shaders = new JsonArray();
				for (String s : ModCollector.shaderPacks()) {
					shaders.add(s);
				}
				d.add(S_SHADERS, shaders);
			} else {
				d.omit(S_RESOURCE_PACKS);
				d.omit(S_SHADERS);
			}
		}

		// Fingerprint last: it covers only data already in the report (a
		// value derived from the report cannot itself be part of it).
		hardware.addProperty("hwid", hardwareFingerprint(hardware, system));
		hardware.addProperty("hwidScheme", HWID_SCHEME);

		// Built last so the present and omitted lists cover every section decided above.
		d.root.add("sections", sections(cfg, d, level));
		if (level != Level.FULL) {
			d.root.addProperty("degraded", true);
		}
		return d.root;
	}

	/**
	 * The section map: the configured collect switches, the sections present
	 * in the report, the omitted ones, and the report level.
	 */
	private static JsonObject sections(ClientConfig cfg, Draft d, Level level) {
		ClientConfig.Collect c = cfg.collect;
		// Switches are copied whether or not a section was produced, so the server can tell a
		// section turned off in config from one dropped by degradation.
		JsonObject collect = new JsonObject();
		collect.addProperty("hostname", c.hostname);
		collect.addProperty("osDetails", c.osDetails);
		collect.addProperty("osUser", c.osUser);
		collect.addProperty("machineGuid", c.machineGuid);
		collect.addProperty("systemUuid", c.systemUuid);
		collect.addProperty("diskSerial", c.diskSerial);
		collect.addProperty("diskSpace", c.diskSpace);
		collect.addProperty("cpuDetails", c.cpuDetails);
		collect.addProperty("jvmArgs", c.jvmArgs);
		collect.addProperty("memory", c.memory);
		collect.addProperty("network", c.network);
		collect.addProperty("localIps", c.localIps);
		collect.addProperty("gpu", c.gpu);
		collect.addProperty("displays", c.displays);
		collect.addProperty("mods", c.mods);
		collect.addProperty("modsDirJars", c.modsDirJars);
		collect.addProperty("modHashes", c.modHashes);
		collect.addProperty("resourcePacks", c.resourcePacks);
		collect.addProperty("integrity", c.integrity);
		collect.addProperty("virtualization", c.virtualization);

		JsonObject out = new JsonObject();
		out.add("collect", collect);
		JsonArray present = new JsonArray();
		d.present.forEach(present::add);
		out.add("present", present);
		JsonArray omitted = new JsonArray();
		d.omitted.forEach(omitted::add);
		out.add("omitted", omitted);
		out.addProperty("level", level.name().toLowerCase(Locale.ROOT));
		return out;
	}

	/**
	 * The hardware section body: network interfaces when collect.network is
	 * on, local IP addresses when collect.localIps is on.
	 */
	private static JsonObject hardware(ClientConfig cfg, List<HardwareCollector.MacEntry> nics) {
		JsonObject hardware = new JsonObject();

		if (cfg.collect.network) {
			JsonArray entries = new JsonArray();
			for (HardwareCollector.MacEntry e : nics) {
				JsonObject o = new JsonObject();
				o.addProperty("name", e.name);
				o.addProperty("interface", e.interfaceName);
				o.addProperty("mac", e.mac);
				o.addProperty("virtual", e.virtual);
				o.addProperty("primary", e.primary);
				o.addProperty("noHardwareAddress", e.noHardwareAddress);
				o.addProperty("index", e.index);
				o.addProperty("mtu", e.mtu);
				o.addProperty("ipv4", String.join(",", e.ipv4));
				o.addProperty("ipv6", String.join(",", e.ipv6));
				entries.add(o);
			}
			hardware.add("network", entries);
			// Convenience: physical MAC addresses only
			JsonArray physical = new JsonArray();
			// physicalMacs is also the only MAC source for hardwareFingerprint, so with
			// collect.network off the fingerprint has no MACs in it.
			for (String m : HardwareCollector.physicalMacs(nics)) {
				physical.add(m);
			}
			hardware.add("physicalMacs", physical);
		}

		if (cfg.collect.localIps) {
			JsonArray ipv4 = new JsonArray();
			for (String ip : HardwareCollector.localIpv4(nics)) {
				ipv4.add(ip);
			}
			hardware.add("localIpv4", ipv4);
			JsonArray ipv6 = new JsonArray();
			for (String ip : HardwareCollector.localIpv6(nics)) {
				ipv6.add(ip);
			}
			hardware.add("localIpv6", ipv6);
		}
		return hardware;
	}

	/**
	 * Hardware fingerprint computed from the machine itself (sorted physical
	 * MACs, machine GUID, system UUID, CPU brand, disk serial, OS name and
	 * arch), never from the logged-in user. SHA-256 hex truncated to 32
	 * chars; null if hashing fails.
	 */
	private static String hardwareFingerprint(JsonObject hardware, JsonObject system) {
		try {
			JsonObject machine = child(system, "machine");
			JsonObject cpu = child(system, "cpu");
			JsonObject os = child(system, "os");
			List<String> macs = new ArrayList<>();
			JsonArray physical = macArray(hardware);
			if (physical != null) {
				for (JsonElement e : physical) {
					if (e != null && !e.isJsonNull()) {
						macs.add(e.getAsString());
					}
				}
			}
			// Sorting makes the hash independent of interface order. For example, MACs b and a
			// give "a|b|" followed by guid|uuid|brand|disk|osname|arch.
			Collections.sort(macs);
			StringBuilder sb = new StringBuilder();
			for (String m : macs) {
				sb.append(m).append('|');
			}
			// Missing values become empty strings but keep their separators, so each field stays
			// in a fixed position and a missing GUID cannot shift the UUID into its slot.
			sb.append(text(machine, "machineGuid")).append('|');
			sb.append(text(machine, "systemUuid")).append('|');
			sb.append(text(cpu, "brand")).append('|');
			sb.append(text(machine, "diskSerial")).append('|');
			sb.append(text(os, "name")).append('|');
			sb.append(text(os, "arch"));
			String hex = Sha256.text(sb.toString());
			// 32 hex chars keep 128 of the 256 bits; a hex string shorter than 32 would throw and
			// end in the catch, returning null.
			return hex == null ? null : hex.substring(0, 32).toLowerCase(Locale.ROOT);
		} catch (Throwable t) {
			return null; // never fail the report over the fingerprint
		}
	}

	private static JsonArray macArray(JsonObject hardware) {
		JsonElement e = hardware.get("physicalMacs");
		// Returns null when the array is missing, for example when collect.network is off, or when
		// it is not an array.
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}

	private static JsonObject child(JsonObject parent, String key) {
		// A null parent gives null again, so a missing system or machine block flows through to
		// text as null and hashes as empty strings.
		if (parent == null) {
			return null;
		}
		JsonElement e = parent.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	private static String text(JsonObject parent, String key) {
		if (parent == null) {
			return "";
		}
		JsonElement e = parent.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		try {
			// A nested object or array cannot be read as a string and throws, which is caught and
			// treated as empty.
			String s = e.getAsString();
			return s == null ? "" : s;
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Sends the envelope as base64 chunks of 16,000 chars under one random
	 * report id; gives up when more than 128 chunks would be needed.
	 */
	private static void sendChunks(String envelopeJson) {
		String base64 = Base64.getEncoder().encodeToString(envelopeJson.getBytes(StandardCharsets.UTF_8));
		// Ceiling division: with 16,000-char chunks, 35,000 chars gives (35,000 + 15,999) / 16,000
		// = 3 chunks covering 0–16,000, 16,000–32,000 and 32,000–35,000.
		int total = (base64.length() + ReportProtocol.CHUNK_CHARS - 1) / ReportProtocol.CHUNK_CHARS;
		// Checked before anything is sent, so an oversized report sends no chunks at all rather
		// than part of a report.
		if (total > ReportProtocol.MAX_CHUNKS) {
			Log.warn("上报数据超出分片上限（{} 分片 > {}），本次放弃上报。"
					+ "请检查模组数量或把 config 里的 collect.modHashes 关掉",
					total, ReportProtocol.MAX_CHUNKS);
			return;
		}
		// All chunks of one report share this id; seq and total let the receiver put them back in
		// order and tell when the report is complete.
		String rid = randomId();

		for (int seq = 0; seq < total; seq++) {
			int from = seq * ReportProtocol.CHUNK_CHARS;
			int to = Math.min(base64.length(), from + ReportProtocol.CHUNK_CHARS);
			// Stops before an empty slice; with total from the ceiling division every slice starts
			// inside the string.
			if (from >= to) {
				break;
			}
			JsonObject chunk = new JsonObject();
			chunk.addProperty("v", ReportProtocol.VERSION);
			chunk.addProperty("rid", rid);
			chunk.addProperty("seq", seq);
			chunk.addProperty("total", total);
			chunk.addProperty("c", base64.substring(from, to));
			Platform.net().sendReportChunk(GSON.toJson(chunk));
		}

		Log.debug("已上报 {} 个分片（{} 字符）", total, base64.length());
	}

	private static String randomId() {
		// 8 random bytes give 64 bits, written as hex; SecureRandom keeps ids from different
		// reports hard to predict or reuse.
		byte[] bytes = new byte[8];
		RANDOM.nextBytes(bytes);
		return Hmac.toHex(bytes);
	}
}
