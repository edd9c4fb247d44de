/*
 * Builds a JSON object preset with four integer entries whose keys come from a static string table
 * filled once at class load. A failed put is reported through the logger, using another entry of
 * that table as the message.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultsJson extends JSONObject
{
    private static final String[] strings;

    static {
        // Five slots. The loop below fills one slot per pass, from index 0 to 4, and the table is
        // published to the static field only after every slot is set.
        String[] decoded = new String[5];
        String epoch = "";
        int passingYear = -1;
        String income;
        int charCount;
        char[] letters;
        int start;
        String delay;
        // Each pass transforms the current input and stores the result in the slot chosen by
        // passingYear. passingYear starts at -1, so the first pass lands in slot 0 through the
        // default branch, and the pass that fills slot 4 leaves the loop.
        decode: while(true)
        {
            income = epoch;
            letters = income.toCharArray();
            charCount = letters.length;
            start = 0;

            // The do-while is guarded so that zero-length input skips it. The key is picked by
            // position modulo 5, so the same XOR key cycles every five characters, and XORing
            // again with the same key would restore the input.
            if (charCount > 0) do
            {
                char original = letters[start];
                char operand;

                switch(start % 5)
                {
                    case 0:
                        operand = 23;
                        break;
                    case 1:
                        operand = 103;
                        break;
                    case 2:
                        operand = 14;
                        break;
                    case 3:
                        operand = 107;
                        break;
                    default:
                        operand = 95;
                }

                letters[start] = (char)(original ^ operand);
                ++start;
            }
            while(start < charCount);

            // Interned, so an equal key string elsewhere shares this instance.
            delay = new String(letters).intern();

            switch(passingYear)
            {
                case 0:
                    decoded[1] = delay;
                    epoch = "";
                    passingYear = 1;
                    break;
                case 1:
                    decoded[2] = delay;
                    epoch = "";
                    passingYear = 2;
                    break;
                case 2:
                    decoded[3] = delay;
                    epoch = "";
                    passingYear = 3;
                    break;
                case 3:
                    decoded[4] = delay;
                    break decode;
                default:
                    decoded[0] = delay;
                    epoch = "";
                    passingYear = 0;
            }
        }
        strings = decoded;
    }

    DefaultsJson()
    {
        try
        {
            // Keys come from indices 0, 4, 1 and 2. Index 3 serves only as the failure message.
            put(strings[0], 0);
            put(strings[4], 16);
            put(strings[1], 48);
            put(strings[2], 80);
        }
        catch(JSONException error)
        {
            Logger.reportFailure(Apptimize.TAG, strings[3], error);
        }
    }
}
