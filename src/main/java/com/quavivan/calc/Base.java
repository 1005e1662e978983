package com.quavivan.calc;

/**
 * Common base of the engine's working classes. m_bSizes gives, for each binary token code 0 to
 * 127, the number of bytes that follow the code byte in the wide (BIFF8) layout; -1 means the
 * size is read from the data (strings and attributes) and 0 is also used for unknown codes.
 */
public class Base {
    public static final byte[] m_bSizes= {
        //  0   1   2   3   4   5   6   7   8   9  10  11  12  13  14  15
            0,  4,  4,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,
        // 16  17  18  19  20  21  22  23  24  25  26  27  28  29  30  31
            0,  0,  0,  0,  0,  0,  0, -1,  0, -1,  0,  0,  1,  1,  2,  8,
        // 32  33  34  35  36  37  38  39  40  41  42  43  44  45  46  47
            7,  2,  3,  4,  4,  8,  6,  6,  6,  2,  4,  8,  4,  8,  2,  2,
        // 48  49  50  51  52  53  54  55  56  57  58  59  60  61  62  63
            0,  0,  0,  0,  0,  0,  0,  0,  0,  6,  6, 10,  6, 10,  0,  0,
        // 64  65  66  67  68  69  70  71  72  73  74  75  76  77  78  79
            7,  2,  3,  4,  4,  8,  6,  6,  6,  2,  4,  8,  4,  8,  2,  2,
        // 80  81  82  83  84  85  86  87  88  89  90  91  92  93  94  95
            0,  0,  0,  0,  0,  0,  0,  0,  0,  6,  6, 10,  6, 10,  0,  0,
        // 96  97  98  99 100 101 102 103 104 105 106 107 108 109 110 111
            7,  2,  3,  4,  4,  8,  6,  6,  6,  2,  4,  8,  4,  8,  2,  2,
        //112 113 114 115 116 117 118 119 120 121 122 123 124 125 126 127
            0,  0,  0,  0,  0,  0,  0,  0,  0,  6,  6, 10,  6, 10,  0,  0
    };
}
