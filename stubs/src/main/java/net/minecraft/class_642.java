// 替身（stand-in）：Minecraft 的 class_642（ServerInfo），只含本模组调用的成员。
package net.minecraft;

/** 服务器条目。 */
public class class_642 {
    /** 地址（HOST[:PORT]，玩家填写的原样）。 */
    public String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
