/*
 * Holds a data series: numeric x values paired with y values of type T, each axis labelled.
 */
package net.obnevex.ntexup.extension.mwsimulator;

import java.util.List;

public class GoodResult<T> {
    public String yName;
    public String xName;
    public List<Number> x;
    public List<T> y;
}
