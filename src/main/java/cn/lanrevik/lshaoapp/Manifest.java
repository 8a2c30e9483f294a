package cn.lanrevik.lshaoapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name constants, one per entry, held as plain strings.
     */
    public static final class permission {
        public static final String ACCS = "com.uniqguru.app.ACCS";
        public static final String AGOO = "com.uniqguru.app.AGOO";
    }
}
