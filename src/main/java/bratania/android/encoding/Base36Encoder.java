package bratania.android.encoding;

import java.math.BigInteger;

/**
 * Base 36 encoder. It produces short string message from a byte array.
 *
 */
public final class Base36Encoder {

    public static final String encode(byte[] data) {
        if (data.length == 0)
            return new String();

        BigInteger bigInt = new BigInteger(data);

        return bigInt.toString(36);
    }

}
