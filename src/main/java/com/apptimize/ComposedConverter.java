/*
 * Chains two converters into one that goes from R to T through the intermediate type S. toTarget
 * runs inner and then outer, and toSource undoes them in the reverse order. The source type is
 * reported from inner and the target type from outer.
 */
package com.apptimize;

import org.json.JSONException;

public class ComposedConverter<R, S, T> implements Converter<R, T> {
    private Converter<S, T> outer;
    private Converter<R, S> inner;

    private ComposedConverter(Converter<S, T> outer, Converter<R, S> inner) {
        this.outer = outer;
        this.inner = inner;
    }

    /**
     * Arguments follow function composition, so compose(f, g) converts like f(g(x)), with outer
     * applied last on the way to the target.
     */
    public static <R, S, T> ComposedConverter<R, S, T> compose(Converter<S, T> outer, Converter<R, S> inner) {
        return new ComposedConverter<>(outer, inner);
    }

    @Override
    public T toTarget(R from) throws JSONException {
        return outer.toTarget(inner.toTarget(from));
    }

    @Override
    public R toSource(T to) throws JSONException {
        return inner.toSource(outer.toSource(to));
    }

    @Override
    public Class<R> getSourceType() {
        return inner.getSourceType();
    }

    @Override
    public Class<? extends T> getTargetType() {
        return outer.getTargetType();
    }
}
