/*
 * Hooks balance-form metadata saves and deletes. beforeTransaction builds the
 * RuntimeBalanceInfoMeta and its localized records from the entity metadata. endTransaction then
 * writes a version row, replaces the stored records by deleting and re-saving them, and refreshes
 * the rule cache. afterTransaction keeps the entity metadata so that builderSchemaAfterSave can
 * create the rule's _sp and _tp snapshot tables. These hooks share state through instance fields,
 * so they must run in this order on one plugin instance.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.balance.BizDataType;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.FormmetaDaoPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class BalanceFormMetaDaoPlugin extends FormmetaDaoPlugin {
	private RuntimeBalanceInfoMeta balanceInfo;
	/**
	 * Filled by buildBalanceInfo and written as a whole in endTransaction.
	 */
	private List<RuntimeBalanceInfoMetaL> balanceInfo_Ls = new ArrayList<>();
	private IDataEntityType balanceType = null;
	private IDataEntityType balanceType_L = null;
	private EntityMetadata entityMeta;

	/**
	 * The ORM type is resolved on first use and reused after that.
	 */
	private IDataEntityType getBalanceType() {
		if (this.balanceType == null) {
			this.balanceType = OrmUtils.getDataEntityType(RuntimeBalanceInfoMeta.class);
		}
		return this.balanceType;
	}

	private IDataEntityType getBalanceType_L() {
		if (this.balanceType_L == null) {
			this.balanceType_L = OrmUtils.getDataEntityType(RuntimeBalanceInfoMetaL.class);
		}
		return this.balanceType_L;
	}

	public void delete(String id) {
		super.delete(id);

		IDataEntityType type = getBalanceType();
		Object[] ids = {id};
		// Records are loaded before they are deleted so that their numbers are known for the cache
		// removal.
		Object[] datas = BusinessDataReader.load(ids, type);
		for (Object data : datas) {
			RuntimeBalanceInfoMeta meta = (RuntimeBalanceInfoMeta) data;
			// 删除缓存
			BalanceRuleCacheUtils.removeBalVersion(meta.getNumber());
		}

		BusinessDataWriter.delete(getBalanceType(), ids);
		BusinessDataWriter.delete(getBalanceType_L(), new Object[] {id});
	}

	/**
	 * buildBalanceInfo returns early on null metadata, and endTransaction skips its writes under
	 * the same condition.
	 */
	protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.beforeTransaction(formMeta, entityMeta);
		buildBalanceInfo(entityMeta);
	}

	protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.endTransaction(formMeta, entityMeta);
		if (entityMeta != null) {
			IDataEntityType type = getBalanceType();

			// 保存版本记录
			new BalVerHandle().trySaveBalVer4Meta(this.balanceInfo);

			// Deleting by entity id and then saving replaces the stored records rather than
			// merging with them.
			BusinessDataWriter.delete(type, new Object[] {entityMeta.getId()});
			BusinessDataWriter.delete(getBalanceType_L(), new Object[] {entityMeta.getId()});
			BusinessDataWriter.save(type, new Object[] {this.balanceInfo});
			BusinessDataWriter.save(getBalanceType_L(), this.balanceInfo_Ls.toArray());

			// 修改后更新缓存
			BalanceRuleCacheUtils.updateBalVersion(this.balanceInfo.getNumber());
		}
	}

	protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
		super.afterTransaction(formMeta, entityMeta);
		// Kept for builderSchemaAfterSave, which runs later and takes no metadata argument.
		this.entityMeta = entityMeta;
	}

	public void builderSchemaAfterSave() {
		super.builderSchemaAfterSave();
		if (this.entityMeta != null) {
			this.buildBalanceSnapShot(this.entityMeta);
		}
	}

	/**
	 * Returns false when the root is not a non-template BalanceEntity, the table name is blank, or
	 * no bal_snapshot entity exists. It borrows the bal_snapshot root entity, changes its items
	 * and table name to create the two tables, then restores both.
	 */
	private boolean buildBalanceSnapShot(EntityMetadata entityMetadata) {
		MainEntity rootEntity = entityMetadata.getRootEntity();
		if (!(rootEntity instanceof BalanceEntity) || rootEntity.isTemplate()) {
			return false;
		}
		BalanceEntity balEntity = (BalanceEntity) rootEntity;
		String tableName = balEntity.getTableName();
		if (StringUtils.isBlank(tableName)) {
			return false;
		}
		// 设置物理表名
		String snTableName = tableName + "_sp";
		String snTmpTableName = tableName + "_tp";

		boolean bIsSnapShotShardingDB = ShardingUtil.isUseSharding(entityMetadata);

		String entityId = MetadataDao.getIdByNumber("bal_snapshot", MetaCategory.Entity);
		if (StringUtils.isBlank(entityId)) {
			return false;
		}
		EntityMetadata snapShotEntityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		MainEntity spEntity = snapShotEntityMeta.getRootEntity();
		List<EntityItem<?>> items = spEntity.getItems();
		// 保存原集合副本
		List<EntityItem<?>> oldItems = new ArrayList<>(items);
		String oldTb = spEntity.getTableName();
		String tempBizDataType = null;
		Field<?> field = null;
		Set<String> spCol = new HashSet<>();
		// OCC, IN, INIT and OUT fields each get an extra decimal column. For example, a field fqty
		// with key qty adds a column fqty_sp with key qty_sp. COVER and PER fields are copied
		// across with their suffix cleared. Fields of other business types are skipped.
		spCol.add(BizDataType.OCC.getNumber());
		spCol.add(BizDataType.IN.getNumber());
		spCol.add(BizDataType.INIT.getNumber());
		spCol.add(BizDataType.OUT.getNumber());

		Set<String> notSpCol = new HashSet<>();
		notSpCol.add(BizDataType.COVER.getNumber());
		notSpCol.add(BizDataType.PER.getNumber());

		for (EntityItem<?> item : balEntity.getItems()) {
			if (item instanceof IBalanceField) {
				// 取业务属性
				tempBizDataType = ((IBalanceField) item).getBizDataType();
				// 需要生成快照的字段，增加对应的快照字段
				if (spCol.contains(tempBizDataType)) {
					// 接口实现就是字段定义，不会转型异常
					field = (Field<?>) item;
					DecimalField qtyItem = new DecimalField();
					qtyItem.setFieldName(field.getFieldName() + "_sp");
					qtyItem.setKey(field.getKey() + "_sp");
					items.add(qtyItem);
					continue;
				} else if (notSpCol.contains(tempBizDataType)) {
					if (item instanceof Field) {
						((Field<?>) item).setSuffix(null);
					}
					items.add(item);
				}
			}
		}
		// 创建表
		spEntity.setdbRoute(balEntity.getdbRoute());
		BalanceTableUtil util = new BalanceTableUtil();
		// The _sp table gets the snapshot entity's own items plus the derived fields added above.
		spEntity.setTableName(snTableName);

		util.createTable(snapShotEntityMeta, spEntity, bIsSnapShotShardingDB);

		// These four flag columns are added after the _sp table is created, so only the _tp table
		// has them.
		CheckBoxField readType = new CheckBoxField();
		readType.setKey("readtype");
		readType.setFieldName("freadtype");

		CheckBoxField moveType = new CheckBoxField();
		moveType.setKey("movetype");
		moveType.setFieldName("fmovetype");

		CheckBoxField coverFlag = new CheckBoxField();
		coverFlag.setKey("coverflag");
		coverFlag.setFieldName("fcoverflag");

		CheckBoxField sync = new CheckBoxField();
		sync.setKey("sync");
		sync.setFieldName("fsync");

		items.add(readType);
		items.add(moveType);
		items.add(coverFlag);
		items.add(sync);

		spEntity.setTableName(snTmpTableName);

		util.createTable(snapShotEntityMeta, spEntity, bIsSnapShotShardingDB);

		// Restores the borrowed entity to the state it had before this method ran.
		spEntity.setTableName(oldTb);
		spEntity.getItems().clear();
		spEntity.getItems().addAll(oldItems);
		return true;
	}

	private void buildBalanceInfo(EntityMetadata entityMeta) {
		if (entityMeta == null) {
			return;
		}
		// The cast requires the root entity to be a BalanceEntity; otherwise a ClassCastException
		// is thrown.
		BalanceEntity balanceEntity = (BalanceEntity) entityMeta.getRootEntity();
		this.balanceInfo = balanceEntity.buildBalanceInfoMeta(entityMeta);
		this.balanceInfo_Ls.addAll(balanceEntity.buildBalanceInfoMetaL(entityMeta));
		this.balanceInfo.setModifierId(RequestContext.get().getCurrUserId());
		this.balanceInfo.setModifyDate(new Date());
		RuntimeBalanceInfoMeta oldBalanceInfo = (RuntimeBalanceInfoMeta) BusinessDataReader
				.read(entityMeta.getId(), getBalanceType(), false);

		// Keeps the stored sysstatus and custstatus so a metadata save does not reset them. If
		// the read throws, the save stops rather than reset them.
		if (oldBalanceInfo != null) {
			this.balanceInfo.setSysStatus(oldBalanceInfo.getSysStatus());
			this.balanceInfo.setCustStatus(oldBalanceInfo.getCustStatus());
		}
	}

	private static class BalanceTableUtil extends AlterTableUtil {

		public boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity,
				boolean bChkSharding) {
			return super.createTable(entityMetadata, entity, bChkSharding);
		}

	}

}
