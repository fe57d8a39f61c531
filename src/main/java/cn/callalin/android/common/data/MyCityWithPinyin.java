/*
 * Pairs a city's display name with its pinyin spelling so that city lists can be sorted by
 * pronunciation.
 */
package cn.callalin.android.common.data;

/**
 * 常用于需要显示城市的地方，例如“选择输入城市”
 */
public class MyCityWithPinyin implements Comparable<MyCityWithPinyin>{
    public String name;
    public String pinyin;
    public boolean isMunicipality;//直辖市、香港、台湾

    public MyCityWithPinyin(String name, String pinyin){
        this.name = name;
        this.pinyin = pinyin;
    }

    @Override
    public int compareTo(MyCityWithPinyin another) {
        // Ordering is case-sensitive and both pinyin values must be non-null; for example,
        // "beijing" sorts before "shanghai".
        return pinyin.compareTo(another.pinyin);
    }
}
