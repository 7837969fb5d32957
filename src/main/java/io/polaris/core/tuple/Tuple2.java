package io.polaris.core.tuple;

/**
 * 二元组
 *
 * @param <T1> 第一个元素类型
 * @param <T2> 第二个元素类型
 */
public class Tuple2<T1, T2> {

	private final T1 first;
	private final T2 second;

	public Tuple2(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}

	public T1 getFirst() {
		return first;
	}

	public T2 getSecond() {
		return second;
	}

}
