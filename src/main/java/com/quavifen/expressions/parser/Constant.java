/*
 * Token that wraps a single comparable literal value, which is held unchanged in a package-visible
 * field.
 */
package com.quavifen.expressions.parser;

class Constant implements Token {

    final Comparable<?> value ;

    public Constant (Comparable<?> value ) {
        this.value = value ;
    }

    @Override
    public String toString() {
        return "Constant{" +
                "value=" + value +
                '}';
    }
}
