/*
 * Transformer whose transform returns each input unchanged; its parent constructor gets null.
 */
package app.adapter;

public class IdentityAdapter extends Transformer {

    public IdentityAdapter() {
        super(null);
    }

    @Override
    public Object transform(Object input) {
        // 直接返回输入，不做任何转换
        return input;
    }
}
