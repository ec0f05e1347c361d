// 替身（stand-in）：Fabric Loader 的 Person，只含本模组调用的成员。
package net.fabricmc.loader.api.metadata;

/** fabric.mod.json 的 authors 里的一位作者。 */
public final class Person {
    private final String name;

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
