// Stand-in for Minecraft's PacketCodec (class_9139): encodes a value into a buffer and decodes it back.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** collect */
    default <O> class_9139<B, O> method_56433(class_9140<B, V, O> function) {
        return function.apply(this);
    }

    /** of(value-first encoder, decoder) */
    static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.accept(value, buf);
            }
        };
    }

    /** tuple of one field */
    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> c1, Function<C, T1> f1, Function<T1, C> to) {
        return method_56438((value, buf) -> c1.encode(buf, f1.apply(value)), buf -> to.apply(c1.decode(buf)));
    }

    /** tuple of two fields */
    static <B, C, T1, T2> class_9139<B, C> method_56435(class_9139<? super B, T1> c1, Function<C, T1> f1,
            class_9139<? super B, T2> c2, Function<C, T2> f2, Fn2<T1, T2, C> to) {
        return method_56438((value, buf) -> {
            c1.encode(buf, f1.apply(value));
            c2.encode(buf, f2.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf)));
    }

    /** tuple of three fields */
    static <B, C, T1, T2, T3> class_9139<B, C> method_56436(class_9139<? super B, T1> c1, Function<C, T1> f1,
            class_9139<? super B, T2> c2, Function<C, T2> f2, class_9139<? super B, T3> c3, Function<C, T3> f3,
            Fn3<T1, T2, T3, C> to) {
        return method_56438((value, buf) -> {
            c1.encode(buf, f1.apply(value));
            c2.encode(buf, f2.apply(value));
            c3.encode(buf, f3.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf)));
    }

    /** tuple of four fields */
    static <B, C, T1, T2, T3, T4> class_9139<B, C> method_56905(class_9139<? super B, T1> c1, Function<C, T1> f1,
            class_9139<? super B, T2> c2, Function<C, T2> f2, class_9139<? super B, T3> c3, Function<C, T3> f3,
            class_9139<? super B, T4> c4, Function<C, T4> f4, Fn4<T1, T2, T3, T4, C> to) {
        return method_56438((value, buf) -> {
            c1.encode(buf, f1.apply(value));
            c2.encode(buf, f2.apply(value));
            c3.encode(buf, f3.apply(value));
            c4.encode(buf, f4.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf)));
    }

    /** tuple of six fields */
    static <B, C, T1, T2, T3, T4, T5, T6> class_9139<B, C> method_58025(class_9139<? super B, T1> c1, Function<C, T1> f1,
            class_9139<? super B, T2> c2, Function<C, T2> f2, class_9139<? super B, T3> c3, Function<C, T3> f3,
            class_9139<? super B, T4> c4, Function<C, T4> f4, class_9139<? super B, T5> c5, Function<C, T5> f5,
            class_9139<? super B, T6> c6, Function<C, T6> f6, Fn6<T1, T2, T3, T4, T5, T6, C> to) {
        return method_56438((value, buf) -> {
            c1.encode(buf, f1.apply(value));
            c2.encode(buf, f2.apply(value));
            c3.encode(buf, f3.apply(value));
            c4.encode(buf, f4.apply(value));
            c5.encode(buf, f5.apply(value));
            c6.encode(buf, f6.apply(value));
        }, buf -> to.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf), c6.decode(buf)));
    }

    /** ResultFunction: turns a codec into a codec of something built from its values. */
    interface class_9140<B, S, T> {
        class_9139<B, T> apply(class_9139<B, S> codec);
    }

    /**
     * These interfaces stand in for the game's tuple parameters, which are
     * java.util.function.BiFunction and DataFixerUpper's Function3, Function4 and Function6. A
     * lambda or method reference fits either, but a value already typed as one of those library
     * interfaces does not.
     */
    interface Fn2<A, B, R> {
        R apply(A a, B b);
    }

    interface Fn3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    interface Fn4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    interface Fn6<A, B, C, D, E, F, R> {
        R apply(A a, B b, C c, D d, E e, F f);
    }
}
