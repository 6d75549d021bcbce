package rensafen.curve;

import java.math.BigInteger;

/**
 * 一组共用的大整数常量（0 / 1 / 2 / 3 / 4 / 8）。
 */
public interface CurveConstants {

    /** 大整数 0 常量。 */
    BigInteger ZERO = BigInteger.valueOf(0);

    /** 大整数 1 常量。 */
    BigInteger ONE = BigInteger.valueOf(1);

    /** 大整数 2 常量。 */
    BigInteger TWO = BigInteger.valueOf(2);

    /** 大整数 3 常量。 */
    BigInteger THREE = BigInteger.valueOf(3);

    /** 大整数 4 常量。 */
    BigInteger FOUR = BigInteger.valueOf(4);

    /** 大整数 8 常量。 */
    BigInteger EIGHT = BigInteger.valueOf(8);
}
