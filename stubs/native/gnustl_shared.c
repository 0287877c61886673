/* gnustl_shared: plain stand-in for the (unavailable) C++ runtime library of the native engine.
 * GlobalUtils.initGlobals loads it first; it only has to load, so it holds nothing. */
