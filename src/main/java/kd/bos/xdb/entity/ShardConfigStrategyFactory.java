/*
 * Builds sharding strategy objects from a type name plus a properties-format parameter text, and
 * supplies sample parameter texts for the strategy types. create parses the text into Properties
 * and hands it to doCreate, which picks the constructor for the type. create then applies the
 * shared options index_pk, id_sequence and pk_field to the result. The sample map is filled once
 * in the static block and is separate from creation; its keys include several types that doCreate
 * rejects.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateModStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.ModHashStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.strategy.value.LongValueStrategy;

public class ShardConfigStrategyFactory {

    private static final String CUSTOM_STRATEGY = "custom_strategy";
    private static final String INDEX_PK = "index_pk";
    private static final String PK_FIELD = "pk_field";
    private static final String ID_SEQUENCE = "id_sequence";

    /**
     * params must not be null, since StringReader rejects null. Every object from doCreate is cast
     * to AbstractShardingStrategy so the shared options can be set, which requires each built
     * strategy, custom ones included, to extend it.
     */
    @SuppressWarnings("unchecked")
    public static ShardingStrategy create(String type, String params) {
        Properties ps = new Properties();
        try {
            ps.load(new StringReader(params));
        } catch (IOException e) {
            // ExceptionUtil.wrap turns the checked IOException into something throwable from a
            // method with no throws clause.
            throw ExceptionUtil.wrap(e);
        }

        // The shared flags are set after construction. Boolean.parseBoolean gives false for a
        // missing key or any value other than "true" in any case, so "index_pk=TRUE" gives true
        // and an absent index_pk gives false.
        ShardingStrategy ss = doCreate(type, params, ps);
        ((AbstractShardingStrategy) ss).setIndexPK(Boolean.parseBoolean(ps.getProperty(INDEX_PK)));
        ((AbstractShardingStrategy) ss).setIDSequence(Boolean.parseBoolean(ps.getProperty(ID_SEQUENCE)));
        // A blank pk_field leaves the strategy's own key field untouched, and " fid " is trimmed
        // to "fid" before being set.
        String pkField = ps.getProperty(PK_FIELD, "").trim();
        if (pkField.length() > 0) {
            ((AbstractShardingStrategy) ss).setPKField(pkField);
        }
        return ss;
    }

    /**
     * Matching on type is exact and case-sensitive, and a null type throws NullPointerException
     * from the string switch. A missing mod defaults to 3, and a non-numeric mod throws
     * NumberFormatException.
     */
    @SuppressWarnings("unchecked")
    private static ShardingStrategy doCreate(String type, String params, Properties ps) {

        switch (type) {

        case "DateYearStrategy":
            return new DateYearStrategy();

        case "DateMonthStrategy":
            return new DateMonthSrategy();

        case "DateDayStrategy":
            return new DateDayStrategy();

        case "PKModStrategy":
            return new PKModStrategy(Integer.parseInt(ps.getProperty("mod", "3")));

        // An absent or blank pattern falls back to month granularity, "yyyy-MM".
        case "IDSequenceStrategy": {
            String pattern = ps.getProperty("pattern", "").trim();
            if (pattern.length() == 0) {
                pattern = "yyyy-MM";
            }
            return new IDSequenceStrategy(pattern);
        }

        // Both names build the same strategy. For example, "mod=8" with no pattern gives pattern
        // "yyyy-MM-dd" and mod 8.
        case "DateHashStrategy":
        case "DateHashModStrategy": {
            String pattern = ps.getProperty("pattern", "").trim();
            if (pattern.length() == 0) {
                pattern = "yyyy-MM-dd";
            }
            return new DateHashModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
        }

        case "DateModStrategy": {
            String pattern = ps.getProperty("pattern", "").trim();
            if (pattern.length() == 0) {
                pattern = "yyyy-MM-dd";
            }
            return new DateModStrategy(pattern, Integer.parseInt(ps.getProperty("mod", "3")));
        }

        // With no pattern, the one-argument constructor is used rather than passing a default
        // pattern, so the strategy applies its own default.
        case "ModHashStrategy": {
            String pattern = ps.getProperty("pattern", "").trim();
            if (pattern.length() == 0) {
                return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
            } 
            return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")), pattern);
        }

        case "LongValueStrategy":
            return new LongValueStrategy();
          
        // The whole property set is copied, including index_pk, pk_field and id_sequence. The raw
        // cast is sound because Properties loaded from text hold only String keys and values.
        case "HashModStrategy":{
            Map<String, String> paramMap = new HashMap<>((Map) ps);
            return new HashModStrategy(paramMap);
        }  

        case "MapStrategy": {
            Map<String, String> paramMap = new HashMap<>((Map) ps);
            // Text made only of comments or blank lines loads as an empty set and is rejected
            // here.
            if (paramMap.isEmpty()) {
                throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3",
                        "When creating MapStrategy, parameter is empty."));
            }
            return new MapStrategy(paramMap);
        }
          
        // cust_class is removed before copying, so the custom class receives every other key but
        // not its own class name.
        case CUSTOM_STRATEGY: {
            String cls = ps.getProperty("cust_class");
            if (cls == null || cls.length() == 0) {
                throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_1",
                        "Missing Cls Parameter."));
            }
            ps.remove("cust_class");
            try {
                // The class needs a constructor taking a Map. Any failure, such as the class not
                // being found, no such constructor, or the object not being a BaseCustomStrategy,
                // becomes an IllegalArgumentException naming the class, with the cause kept.
                return (BaseCustomStrategy) Class.forName(cls).getDeclaredConstructor(Map.class)
                        .newInstance(new HashMap<String, String>((Map) ps));
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        (BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_2", "Error Creating Policy {0}.",
                                new Object[] { cls }))
                                + (BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_9", "Error")),
                        e);
            }
        }

        // These names fall through to the default branch and are refused like unknown types. The
        // message carries both the type and the raw parameter text.
        case "RangeValueStrategy":
        case "MapValueStrategy":
        case "ConsistentHashStrategy":
        case "LongMaskValueStrategy":
        case "HashValueStrategy":
        case "DateValueStrategy":
        default:
            throw new UnsupportedOperationException(
                    BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_4", "Shard type not supported: type= ") + type + ", params="
                            + params + ".");
        }

    }

    /**
     * Maps each strategy type name to its sample parameter text. Most entries also carry a
     * resource key and project so the text can be localized, while the entries built from text
     * alone return it unchanged.
     */
    private static final Map<String, MultiLangEnumBridge> sampleParamMap = new HashMap<String, MultiLangEnumBridge>();

    static {
        sampleParamMap.put("DateDayStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5", "bos-xdb-manager"));
        sampleParamMap.put("DateMonthStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5", "bos-xdb-manager"));
        sampleParamMap.put("DateYearStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5", "bos-xdb-manager"));
        sampleParamMap.put("PKModStrategy",new MultiLangEnumBridge("index_pk=false\nmod=3"));
        sampleParamMap.put("DateHashStrategy",new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd\nmod=3"));
        sampleParamMap.put("DateValueStrategy",new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd"));
        sampleParamMap.put("HashValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5", "bos-xdb-manager"));
        sampleParamMap.put("LongMaskValueStrategy",new MultiLangEnumBridge("index_pk=true\nmask=0xFFFFFFF0"));
        sampleParamMap.put("LongValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#无需其它参数", "ShardingStrategyFactory_5", "bos-xdb-manager"));
        sampleParamMap.put("ModHashStrategy",new MultiLangEnumBridge("index_pk=true\nmod=3"));
        sampleParamMap.put("ConsistentHashStrategy", new MultiLangEnumBridge(
                "index_pk=true\n#暂不支持\nseg=100000000,200000000,300000000,400000000,500000000,600000000,700000000,800000000,900000000,1000000000,1100000000,1200000000",
                "ShardingStrategyFactory_6", "bos-xdb-manager"));
        sampleParamMap.put("MapValueStrategy",
                new MultiLangEnumBridge("index_pk=true\n#暂不支持\none2one=false\n1=A,B\n2=C,D,E\n3=*", "ShardingStrategyFactory_7", "bos-xdb-manager"));
        sampleParamMap.put("RangeValueStrategy",new MultiLangEnumBridge(
                "index_pk=true\n#暂不支持\ntype=date\n1=[,2017-01-01)\n2=[2017-01-01,2018-06-01)\n3=[2018-06-01,)", "ShardingStrategyFactory_8", "bos-xdb-manager"));
        sampleParamMap.put(CUSTOM_STRATEGY, new MultiLangEnumBridge(
                "index_pk=true\ncust_class=kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy\neach_year_period_mod=4\npk_field=fid\n#..."));
    }

    /**
     * Returns "" for a type with no sample entry.
     */
    public static String getSampleParameter(String type) {
        MultiLangEnumBridge bridge = sampleParamMap.get(type);
        return bridge == null ? "" : bridge.loadKDString();
    }

    /**
     * Returns the map's own key view, so it lists exactly the sample entries, including types that
     * create refuses.
     */
    public static Set<String> getStrategys() {
        return sampleParamMap.keySet();
    }
}
