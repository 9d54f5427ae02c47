package net.obnevex.ntexup.api.eval;

/**
 * The context of a function call in a document.
 */
public interface NTxFunctionCallContext {
}
