package kd.bos.xdb.mservice;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * metadata service about sharding
 */
@SdkPublic
public interface ShardingMetadataService {

   static ShardingMetadataService getInstance(){
      return ShardingMetadataServiceImpl.INSTANCE;
   }

   /**
    * 根据分库的分表名(含拆分库表后缀索引)，如客户基本信息实体:bos_user
    * >>xdb calc index >> bos_user$34
    * @param entityNumber      {@link IDataEntityType#getName()}
    * @return
    */
   List<String> getShardingTableName(String entityNumber, Map<String, Object> params);

   /**
    *
    * @param entityNumber   实体编码，借助此信息获取实体对应的表及其分库配置
    * @param shardingFieldName   如：fdate
    * @param modFieldValues   如：20211031,20211101
    * @return
    *   返回值中的KV对，含义：key为取模结果，value为映射到该取模结果的字段值
    */
   Map<Integer, List<Object>> getModValuesByModField(String entityNumber, String shardingFieldName, List<Object> modFieldValues);

   /**
    *
    * @param dbRouteKey      数据库路由key
    * @param tableName       分库的主表名，如：bos_user
    * @return
    * @throws SQLException
    */
   String[] getExistShardingTables(String dbRouteKey, String tableName) throws SQLException;

   /**
    * 判断当前实体编码是否开启分库分表
    * @param entityNumber 实体编码
    * @return
    */
   boolean isXDBEnableByEntity(String entityNumber);

   /**
    * 如果未初始化分库规则，尝试根据实体编码信息初始化实体编码和表名信息
    * @param entityNumber
    */

   @SdkInternal
   void syncEntityXDBConfig(String entityNumber);

   /**
    * 隐私字段初始化分库规则
    * @param tableName 分库主表名称
    * @param privacyTableName 隐私子表名称
    */

   @SdkInternal
   void syncPrivacyXDBConfig(String tableName, String privacyTableName);

}
