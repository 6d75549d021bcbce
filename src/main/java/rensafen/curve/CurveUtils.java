package rensafen.curve;

import rensafen.field.BinaryField;
import rensafen.field.FiniteField;

/**
 * 椭圆曲线与有限域相关的工具方法。
 */
public abstract class CurveUtils {

    /**
     * 判断给定曲线的有限域是否为**多维度扩展域**（特征为 2）。
     * 内部委托给 {@link #isMultiDimensionalType(FiniteField)}。
     *
     * @param curve 待检查的椭圆曲线。
     * @return 多维度扩展域返回 `true`，否则返回 `false`。
     */
    public static boolean isMultiDimensional(Curve curve) {
        return isMultiDimensionalType(curve.getField());
    }

    /**
     * 判断一个有限域是否为**多维度扩展域**。
     * 条件：维度 > 1 **且**特征为 2 **且**实现是二元域类型。
     *
     * @param field 有限域。
     * @return 为多维域返回 `true`，否则 `false`。
     */
    public static boolean isMultiDimensionalType(FiniteField field) {
        return field.getDimension() > 1
                && field.getCharacteristic().equals(CurveConstants.TWO)
                && (field instanceof BinaryField);
    }

    /**
     * 判断曲线所在的有限域是否为**一维域**。
     * 内部委托给 {@link #isOneDimensionalType(FiniteField)}。
     *
     * @param curve 待检查的椭圆曲线。
     * @return 一维域返回 `true`。
     */
    public static boolean isOneDimensional(Curve curve) {
        return isOneDimensionalType(curve.getField());
    }

    /**
     * 判断一个有限域是否为**一维域**（维度恰为 1）。
     *
     * @param field 有限域。
     * @return 维度等于 1 返回 `true`。
     */
    public static boolean isOneDimensionalType(FiniteField field) {
        return field.getDimension() == 1;
    }

    /**
     * 使用**蒙哥马利技巧（Montgomery's trick）**对 {@code points[off .. off+len-1]} 原地批量求逆：
     * 先沿数组累乘，再对累乘积只求一次逆，最后反向回传得到每个元素的逆。
     *
     * @param points          要处理的元素数组（原地修改）。
     * @param off             本批在数组中的起始偏移。
     * @param len             本批的元素个数。
     * @param getConjugateOne 可选的缩放元素；非 {@code null} 时每个结果为「元素与它的乘积」的逆。
     */
    public static void batchNormalize(CurvePoint[] points, int off, int len,
                                      CurvePoint getConjugateOne) {
        // Z 中存放从左到右的累乘积：z[k] = P[off] * P[off+1] * ... * P[off+k]
        CurvePoint[] z = new CurvePoint[len];
        // Requires len of at least 1, since z[0] fails otherwise. Every element must be
        // invertible, because their whole product is inverted once.
        z[0] = points[off];
        for (int i = 1; i < len; i++) {
            z[i] = z[i - 1].multiply(points[off + i]);
        }

        // 若给定缩放元素，则将其乘入总乘积。
        if (getConjugateOne != null) {
            z[len - 1] = z[len - 1].multiply(getConjugateOne);
        }

        // 对累乘积只求一次逆——代替 len 次独立的求逆。
        CurvePoint a = z[len - 1].invert();

        // 反向扫描：z[i-1] 乘以 a 得到第 i 个元素的逆，再乘入原元素，使 a 成为前 i 个元素乘积的逆。
        for (int i = len - 1; i > 0; i--) {
            CurvePoint pi = points[off + i];
            points[off + i] = z[i - 1].multiply(a);
            a = a.multiply(pi);
        }
        // After the loop a is the inverse of the first element, times the scaling element's
        // inverse if one was given.
        points[off] = a;
    }
}
