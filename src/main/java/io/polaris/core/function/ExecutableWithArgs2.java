package io.polaris.core.function;

/**
 * 接收两个参数、可抛出异常的执行函数
 *
 * @param <A> 第一个参数类型
 * @param <B> 第二个参数类型
 */
@FunctionalInterface
public interface ExecutableWithArgs2<A, B> {

	void execute(A a, B b) throws Exception;

}
