/*
 * Map that keeps a code and an attribute both as final fields and as two entries under fixed keys,
 * so callers can read them either way. The keys are decoded once by the static initializer when
 * the class loads, before any constructor can run.
 */
package com.apptimize;

import java.util.HashMap;

class CodeAttrMap extends HashMap<String, Object> {
    private static final String[] keys;
    final ParamBuilder owner;
    final String code;
    final String attr;

    CodeAttrMap(ParamBuilder owner, String code, String attr) {
        final int flow = FlowControl.state;
        this.owner = owner;
        this.code = code;
        this.attr = attr;
        // keys[0] maps to code and keys[1] maps to attr; HashMap accepts null for either value.
        this.put(keys[0], code);
        this.put(keys[1], attr);
        if(flow != 0) {
            Logger.counter++;
        }
    }

    static {
        String[] encoded = { "", "" };
        keys = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keys[i] = decode(encoded[i]);
        }
    }

    // Decodes an XOR-masked string constant.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by index mod 5, so character 7 uses the same key as character 2; the
            // decoded result is interned.
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
