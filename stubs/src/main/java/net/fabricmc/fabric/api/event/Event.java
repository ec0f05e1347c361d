// 替身（stand-in）：Fabric API 的 Event，只含本模组调用的成员（外加宿主触发事件用的 invoker）。
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** 一个事件：监听器按注册顺序收到通知；invoker() 把它们合成一个。 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    /** @param invokerFactory 把当前的监听器列表合成一个依次通知它们的监听器 */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(List.copyOf(listeners));
    }
}
