/*
 * Java binding for the "depthtorgbaconvertor" RenderScript script. It loads the script from 32-bit
 * and 64-bit bitcode and exposes its exported variables, its compute invocation and its process
 * kernel by index. The setters push allocations into the script with setVar and keep a Java copy
 * for the getters. forEach_process checks for U16 input, U8_4 output and matching dimensions
 * before launching the kernel.
 */
package com.beltador;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_DepthToRGBAConvertor extends ScriptC {
    // Constructor
    public  ScriptC_DepthToRGBAConvertor(RenderScript rs) {
        super(rs, 
              RESOURCE_NAME, 
              DepthToRGBAConvertorBitCode.getBitCode32(), 
              DepthToRGBAConvertorBitCode.getBitCode64());
        // U16 and U8_4 are cached so that forEach_process can check element compatibility without
        // rebuilding elements.
        __F16 = Element.F16(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U16 = Element.U16(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private final static String RESOURCE_NAME = "depthtorgbaconvertor";

    private Element __F16;
    private Element __ALLOCATION;
    private Element __U16;
    private Element __U8_4;

    private FieldPacker __rs_fp_F16;
    private FieldPacker __rs_fp_ALLOCATION;

    /**
     * Export indices must match the script's export order: variables 0 to 2, invoke 0, kernel 1.
     */
    private final static int mExportVarIdx_RANGE_MAX = 0;
    // Exported variable RANGE_MAX
    private short mExport_RANGE_MAX = 5000;
    public short get_RANGE_MAX() {
        return mExport_RANGE_MAX;
    }

    public FieldID getFieldID_RANGE_MAX() {
        return createFieldID(mExportVarIdx_RANGE_MAX, null);
    }

    public final static short const_RANGE_MAX = (short) 5000;

    private final static int mExportVarIdx_ain = 1;
    // Exported variable ain
    private Allocation mExport_ain;
    /**
     * setVar updates the script's variable, and the field keeps the value so get_ain can return
     * it; synchronized keeps concurrent set_ain calls from interleaving.
     */
    public synchronized void set_ain(Allocation v) {
        setVar(mExportVarIdx_ain, v);
        mExport_ain = v;
    }

    public Allocation get_ain() {
        return mExport_ain;
    }

    public FieldID getFieldID_ain() {
        return createFieldID(mExportVarIdx_ain, null);
    }

    private final static int mExportVarIdx_aout = 2;
    // Exported variable aout
    private Allocation mExport_aout;
    public synchronized void set_aout(Allocation v) {
        setVar(mExportVarIdx_aout, v);
        mExport_aout = v;
    }

    public Allocation get_aout() {
        return mExport_aout;
    }

    public FieldID getFieldID_aout() {
        return createFieldID(mExportVarIdx_aout, null);
    }

    //
    // Invoke functions
    //
    private final static int mExportFuncIdx_compute = 0;
    /**
     * Runs script function 0 with no arguments; it works on whatever ain and aout were last set.
     */
    public void invoke_compute() {
        invoke(mExportFuncIdx_compute);
    }

    //
    // Kernel functions
    //
    private final static int mExportForEachIdx_process = 1;
    public KernelID getKernelID_process() {
        return createKernelID(mExportForEachIdx_process, 35, null, null);
    }

    public void forEach_process(Allocation aX, Allocation aY) {
        forEach_process(aX, aY, null);
    }

    /**
     * A null sc launches over the full allocation.
     */
    public void forEach_process(Allocation aX, Allocation aY, LaunchOptions sc) {
        // check aX
        if (!aX.getType().getElement().isCompatible(__U16)) {
            throw new RSRuntimeException("Type mismatch with U16!");
        }
        // check aY
        if (!aY.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type tX = aX.getType();
        Type tY = aY.getType();
        // Example: a 640x480 U16 input with a 640x480 U8_4 output passes, but a 320x240 output
        // throws.
        if ((tX.getCount() != tY.getCount()) ||
            (tX.getX() != tY.getX()) ||
            (tX.getY() != tY.getY()) ||
            (tX.getZ() != tY.getZ()) ||
            (tX.hasFaces() != tY.hasFaces()) ||
            (tX.hasMipmaps() != tY.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The null argument means no extra user data is passed to the kernel.
        forEach(mExportForEachIdx_process, aX, aY, null, sc);
    }

}
