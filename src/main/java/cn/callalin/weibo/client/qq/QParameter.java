package cn.callalin.weibo.client.qq;

/**
 * One name=value pair of a QQ request.
 */
public class QParameter {

    /**
     * Both parts are set once by the constructor and never change.
     */
    private final String name;
    private final String value;

    public QParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
