package com.f1j.io;

import com.seldelor.util.Locale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the characters of a byte stream in a Windows code page, one at a time.
 */
public class CharReader {
    private Reader reader;

    public CharReader() {
    }

    /**
     * The code page is taken unsigned (65001 arrives as -535); 0 means the code page of the
     * default locale.
     */
    public void open(ByteStream stream, short codePage) {
        int cp = codePage & 0xFFFF;
        if (cp == 0)
            cp = Locale.getCodePage(Locale.s_localeInfoFactory.getDefault());
        reader = new BufferedReader(new InputStreamReader(stream, charset(cp)));
    }

    /**
     * Returns the next character, or 0 at the end of the input.
     */
    public char read() throws IOException {
        int c = reader.read();
        return c < 0 ? 0 : (char) c;
    }

    // UTF-8, UTF-16 and the Windows and DOS code pages by number; others read as 1252
    private static Charset charset(int cp) {
        switch (cp) {
            case 65001:
                return StandardCharsets.UTF_8;
            case 1200:
                return StandardCharsets.UTF_16LE;
            case 1201:
                return StandardCharsets.UTF_16BE;
            case 932:
                return Charset.forName("MS932");
        }
        String[] names = { "windows-" + cp, "x-windows-" + cp, "cp" + cp };
        for (int i = 0; i < names.length; i++) {
            if (Charset.isSupported(names[i]))
                return Charset.forName(names[i]);
        }
        return Charset.forName("windows-1252");
    }
}
