/*
 * Holds one where-clause term (property, comparison operator, value) for sharding lookups, and
 * builds a list of such terms from a map whose keys join the property and the operator with a
 * dollar sign.
 */
package kd.bos.xdb.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @apiNote 封装排序分库分表时用到的where条件
 */
public class Condition implements Serializable {
    /**
     *字段名
     **/
    final String property;
    /**
     * Operator text, passed unchanged into the query filter built from this term.
     */
    final String cp;
    final Object value;
    public Condition(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
        this.cp = cp;
    }

    @Override
    public String toString() {
        return property + ' ' + cp + ' ' + value;
    }

    /**
     * 数据构造，参数的键由 "字段名$操作符" 组成
     * @param params
     * @return
     */
    public static List<Condition> form(Map<String, Object> params){
        List<Condition> conditionList = new ArrayList<>(6);
        if (params.isEmpty()){
            return conditionList;
        }
        Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // Split at the first dollar sign: "orgid$=" gives property "orgid" and operator "="; a
            // key without one (-1) or starting with one (0) is rejected.
            int sep = key.indexOf("$");
            if (sep <= 0) {
                throw new RuntimeException("key is missing property or operator," +
                        "key is consists of property#operator like 'orgid#='. " );
            }
            Condition condition = new Condition(key.substring(0, sep),
                    key.substring(sep + 1), value);
            conditionList.add(condition);
        }
        return conditionList;
    }
}
