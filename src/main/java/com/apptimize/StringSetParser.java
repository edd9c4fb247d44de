/*
 * Sets up a ResponseParser that reads the whole response as text in a charset named by the table,
 * parses it as a JSON array and returns its entries as a set of strings.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Creates a new parser for a string set
 */
class StringSetParser extends ResponseParser<Set<String>> {
  private static final String[] STRINGS;

  // Decodes the masked string table
  static {
    String[] strings = { "", "", "" };
    for (int n = 0; n < strings.length; n++) {
      char[] chars = strings[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        // Same position-keyed XOR as the other string tables, with its own five keys.
        switch (index % 5) {
          case 0:
            key = 65;
            break;
          case 1:
            key = 28;
            break;
          case 2:
            key = 65;
            break;
          case 3:
            key = 11;
            break;
          default:
            key = 90;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      strings[n] = new String(chars).intern();
    }
    STRINGS = strings;
  }

  final ApiClient apiClient;

  public StringSetParser(ApiClient apiClient, String url) {
    super(apiClient, null);
    this.apiClient = apiClient;
    this.url = url;
    this.description = STRINGS[0];
  }

  @Override
  public Set<String> parse(InputStream stream) throws IOException {
    try {
      // The stream is read fully into memory before decoding. Read failures and an unsupported
      // charset name both surface as IOException to the caller.
      JSONArray stringArray = new JSONArray(new String(CryptoUtil.readAllBytes(stream), STRINGS[1]));
      // A HashSet, so duplicates collapse and order is lost; for example, an array of a, a, b
      // gives two members.
      Set<String> strings = new HashSet<String>();
      if (stringArray != null) {
        for (int i = 0; i < stringArray.length(); i++) {
          strings.add(stringArray.getString(i));
        }
      }
      return strings;
    } catch (JSONException e) {
      // Malformed JSON, or a non-readable element, is logged at info level and returns null
      // instead of a set, so callers must handle null as well as an empty set.
      Logger.info(ApiClient.TAG, STRINGS[2]);
      return null;
    }
  }
}
