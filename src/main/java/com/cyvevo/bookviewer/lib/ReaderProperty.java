package com.cyvevo.bookviewer.lib;

public final class ReaderProperty {

    /**
     * The low 4 bits hold the value class, e.g. flags 0x113 is class 3, an integer, with an editor
     * hint and the explicitly-set bit.
     */
    static final int TOP_CLASS_MASK = 15; // class mask is (& flag with this)
    static final int TOP_NONE = 0;
    static final int TOP_BOOL = 1; // boolean values
    static final int TOP_ENUM = 2; // enumeration type, it could have string as value
    static final int TOP_INTEGER = 3; // integer numeric values
    static final int TOP_REAL = 4; // real numeric values
    static final int TOP_LENGTH = 5; // real numeric length values
    static final int TOP_STRING = 6; // simple string values
    static final int TOP_JSON = 7; // complex JSON objects

    /**
     * Bits 4 to 7 hold one editor hint as a value, not separate flags; e.g. COLOR is 48, which
     * shares bits with FONT and STYLE.
     */
    static final int TOP_EDT_HINT_MASK = 240; // hint for editor
    static final int TOP_EDH_FONT = 16; // font name editor
    static final int TOP_EDH_STYLE = 32; // style text editor
    static final int TOP_EDH_ARRAY = 64; // values array editor, each value is separate textbox
    static final int TOP_EDH_COLOR = 48; // color editor
    static final int TOP_EDH_MULTILINE = 112; // text editor in multiline mode
    static final int TOP_EDH_LANG = 80;
    static final int TOP_EDH_ENCODING = 96;

    static final int TOP_EXPL_SET = 256;       // value is explicitly set (not a default)
    static final int TOP_MANDATORY = 512;      // option could not be deleted whole
    static final int TOP_AUTO_DET = 1024;
    static final int TOP_AUTO_CREATE = 2048;
    static final int TOP_PERSISTED = 4096; // significant property for doc/prf/lib
    static final int TOP_NO_DELETE = 8192; // option can not be deleted

    static final int TOP_ADVANCED = 1 << 14;   // property is advanced
    static final int TOP_HIDDEN = 1 << 15;     // property is hidden in UI

    /**
     * The top two bits hold the role, and an all-zero role means a document property.
     */
    static final int TOP_ROLE_MASK = 0xc0000000;
    static final int TOP_ROLE_DOC = 0; // same as *none*, but for global wrap this notes DOC property
    static final int TOP_ROLE_APP = 0xc0000000;  // property is application global property
    static final int TOP_ROLE_PRF = 0x80000000;  // property is profile global property
    static final int TOP_ROLE_LIB = 0x40000000;  // property is library global property
    static final int TOP_ROLE_DOC_TAG = 0x01000000;
    static final int TOP_ROLE_SUB_MASK = 0x03000000;
    static final int TOP_ROLE_DOC_PREF = 0x02000000; // document local preference

    /**
     * Link flags use bits 16 to 19; ADVANCED and HIDDEN use bits 14 and 15.
     */
    static final int TOP_DFLT_LINK = 1 << 18;         // is link to default property
    static final int TOP_EXPL_LINK = 1 << 16;         // is default *link* which is marked as explicitly setting (for the reporting)
    static final int TOP_AUTO_LINK = 1 << 17;
    static final int TOP_BRKN_LINK = 1 << 19; // if link to default property is broken

    private final String name;
    private final int flags;
    private final String value;

    public ReaderProperty(String name, int flags, String value) {
        this.name = name;
        this.flags = flags;
        this.value = value;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public boolean isVoid() {
        return (flags & TOP_CLASS_MASK) == TOP_NONE;
    }
    public boolean isBoolean() {
        return (flags & TOP_CLASS_MASK) == TOP_BOOL;
    }
    public boolean isEnum() {
        return (flags & TOP_CLASS_MASK) == TOP_ENUM;
    }
    public boolean isInteger() {
        return (flags & TOP_CLASS_MASK) == TOP_INTEGER;
    }
    public boolean isReal() {
        return (flags & TOP_CLASS_MASK) == TOP_REAL;
    }
    public boolean isCSSLength() {
        return (flags & TOP_CLASS_MASK) == TOP_LENGTH;
    }
    public boolean isString() {
        return (flags & TOP_CLASS_MASK) == TOP_STRING;
    }
    public boolean isJsonString() {
        return (flags & TOP_CLASS_MASK) == TOP_JSON;
    }
    public boolean isEdtDeny() {
        return false;
    }

    public boolean isExplSet() {
        return (flags & TOP_EXPL_SET) == TOP_EXPL_SET;
    }
    public boolean isMandatory() {
        return (flags & TOP_MANDATORY) == TOP_MANDATORY;
    }
    public boolean isAutoDet() {
        return (flags & TOP_AUTO_DET) == TOP_AUTO_DET;
    }
    public boolean isAdvanced() {
        return (flags & TOP_ADVANCED) == TOP_ADVANCED;
    }
    public boolean isHidden() {
        return (flags & TOP_HIDDEN) == TOP_HIDDEN;
    }
    /**
     * True only for a document role with the tag sub-role and no preference sub-role bit set.
     */
    public boolean isBookTag() {
        return (flags & (TOP_ROLE_MASK | TOP_ROLE_SUB_MASK)) == TOP_ROLE_DOC_TAG;
    }
}
