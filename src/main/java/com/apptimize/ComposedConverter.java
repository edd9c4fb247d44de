package com.apptimize;

public class ComposedConverter<R, S, T> implements Converter<R, T> {
    private Converter<S, T> outer;
    private Converter<R, S> inner;

    private ComposedConverter(Converter<S, T> outer, Converter<R, S> inner) {
        this.outer = outer;
        this.inner = inner;
    }

    public static <R, S, T> ComposedConverter<R, S, T> compose(Converter<S, T> outer, Converter<R, S> inner) {
        return new ComposedConverter<>(outer, inner);
    }

    @Override
    public T convert(R from) {
        return outer.convert(inner.convert(from));
    }

    @Override
    public R reverse(T to) {
        return inner.reverse(outer.reverse(to));
    }

    @Override
    public Class<R> getInputType() {
        return inner.getInputType();
    }

    @Override
    public Class<? extends T> getOutputType() {
        return outer.getOutputType();
    }
}
