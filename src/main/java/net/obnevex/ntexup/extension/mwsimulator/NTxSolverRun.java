package net.obnevex.ntexup.extension.mwsimulator;

/**
 * One solver run, as a query item factory creates it.
 */
public interface NTxSolverRun {
}
