/*
 * Base for objects that own a native UI object pointer: the constructor holds the object natively,
 * and release gives it back. finalize counts instances reclaimed while still holding a pointer,
 * then releases them.
 */
package com.cyvevo.bookviewer.lib;

abstract class NativeHandleWrapper {
    private int obj_ptr;
    private static int unreleased_finalization_counter;

    NativeHandleWrapper(int obj_ptr) {
        this.obj_ptr = obj_ptr;
        holdUIObj0(obj_ptr);
    }

    final int getObjPtr() {
        return obj_ptr;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (obj_ptr != 0)
                ++unreleased_finalization_counter;
            release();
        } catch (Exception e) {
        }
    }

    public void release() {
        int ptr = obj_ptr;
        // The field is zeroed before the native release, so isNativeReleased is true afterwards,
        // and a second release passes 0.
        obj_ptr = 0;
        releaseUIObj0(ptr);
    }

    public final boolean isNativeReleased() {
        return obj_ptr == 0;
    }

    public final boolean isNativeAlive() {
        return obj_ptr != 0 && usedByLib0(obj_ptr);
    }

    private native void holdUIObj0(int obj_ptr);
    private native void releaseUIObj0(int obj_ptr);
    private native boolean usedByLib0(int obj_ptr);
}
