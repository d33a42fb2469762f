/*
 * Adds missing pieces to no-code form and entity metadata after loading. fixup first adds a
 * lock-status select field to the bill entity when it is absent. It then wraps each qualifying
 * entry-grid control in a new advanced-panel container with a toolbar and a child panel. For each
 * wrapped grid it also registers five entry operations on the root entity and adds toolbar buttons
 * and an operation column bound to those operations' keys. All additions happen between
 * formMeta.beginInit and endInit, and the form index is rebuilt afterwards.
 */
package kd.bos.nocode.metadata.dao;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConBarItemAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeEntryAp;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.nocode.utils.NcMultiLangUtil;

/**
 * 分录数据处理
 */
public class FixupEntryEntityMeta {

	/**
	 * Only static helpers are declared, so the constructor is private to block instances.
	 */
	private FixupEntryEntityMeta() {
	}

	/**
	 * Button type given to the select and new toolbar buttons.
	 */
	private static final String ADVCONBARITEM_TYPE_GHOST = "ghost";// 幽灵按钮

	/**
	 * Operation type strings set on the generated entry operations. Each operation's parameter
	 * points at the entry entity's id.
	 */
	private static final String NEW_ENTRY = "newentry";// 新增分录
	private static final String DELETE_ENTRY = "deleteentry";// 删除分录
	private static final String BATCH_IMPORT_DATA = "importdata";// 批量导入
	private static final String BATCH_EXPORT_DATA = "exportlist";// 批量导出
	private static final String SELECT_ENTRY = "nocodeselectentry";// 选择分录

	/**
	 * Icon names for the toolbar buttons. The select and new buttons share the first icon.
	 */
	private static final String NCICON_ZENGJIA_YUAN = "zengjia-yuan";
	private static final String NCICON_DAORU = "daoru";
	private static final String NCICON_DAOCHU = "daochu";

	private static final Log log = LogFactory.getLog(FixupEntryEntityMeta.class);

	/**
	 * Shared by the batch-import operation name and its toolbar button, so both show the same
	 * localized text.
	 */
	private static String getBatchImportTitle() {
		return ResManager.loadKDString("批量导入", "FixupEntryEntityMeta_8", "bos-nocode-service",
				new Object[0]);
	}

	private static String getBatchExportTitle() {
		return ResManager.loadKDString("批量导出", "FixupEntryEntityMeta_9", "bos-nocode-service",
				new Object[0]);
	}

	/**
	 * Does nothing unless both metadata objects are present and the form's model type equals
	 * "NoCodeModel", ignoring case. Entry-grid controls are collected into a separate list before
	 * any are added, so the containers and buttons added during the loop are never visited. A
	 * reference-table grid is fixed up only when its show type is "2". Every other grid is always
	 * fixed up.
	 */
	protected static void fixup(FormMetadata formMeta, EntityMetadata entityMeta) {
		if (formMeta == null || entityMeta == null || !"NoCodeModel".equalsIgnoreCase(formMeta.getModelType())) {
			return;
		}
		formMeta.beginInit();
		//注入实体锁定字段
		fixupNoCodeBillEntity(entityMeta);
		// 查询明细表控件，注入操作列的操作 如果item 不存在，则添加高级面板容器、高级面板工具栏和操作列
		List<ControlAp<?>> entryAps = formMeta.getItems().stream().filter(NoCodeEntryAp.class::isInstance)
				.collect(Collectors.toList());
		if (!entryAps.isEmpty()) {
			for (ControlAp<?> entryAp : entryAps) {
				NoCodeEntryAp noCodeEntryAp = (NoCodeEntryAp) entryAp;
				if (noCodeEntryAp.getEntry() instanceof NoCodeRefBillTable) {
					NoCodeRefBillTable table = (NoCodeRefBillTable) noCodeEntryAp.getEntry();
					if("2".equals(table.getShowType())) {
						fixupNoCodeEntryAp(formMeta, entityMeta, noCodeEntryAp);
					}
				}else {
					fixupNoCodeEntryAp(formMeta, entityMeta, noCodeEntryAp);
				}
			} 
		}
		// endInit and createIndex run only after all new controls are in formMeta's item list, so
		// the rebuilt index covers them.
		formMeta.endInit();
		formMeta.createIndex(true);
	}

	/**
	 * 注入锁定状态字段
	 */
	private static void fixupNoCodeBillEntity(EntityMetadata entityMeta) {
		// Only the first NoCodeBillEntity found is used, and the method returns when there is
		// none.
		List<EntityItem<?>> billEntities = entityMeta.getItems().stream().filter(NoCodeBillEntity.class::isInstance).collect(Collectors.toList());
		if(billEntities.isEmpty()) {
			return;
		}
		NoCodeBillEntity billEntity = (NoCodeBillEntity) billEntities.get(0);
		// 已存在锁定状态字段则跳过
		if (billEntity.getItems().stream().anyMatch(i -> WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(i.getKey()))) {
			return;
		}
		NoCodeSelectItemField wfLockStatus = new NoCodeSelectItemField();
		wfLockStatus.setId(Uuid16.create().toString());
		wfLockStatus.setKey(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
		wfLockStatus.setParentId(billEntity.getId());
		wfLockStatus.setName(new LocaleString(WfConsts.WfLockStatusEnum.LOCK_STATUS_NAME));
		// The column name is "f" followed by the lock-status key.
		String fieldName = String.format("%s%s", "f", WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
		wfLockStatus.setFieldName(fieldName);
		
		// The field is excluded from copy, import, export, bulk edit, F7 batch fill and convert,
		// and from Qing analysis below.
		wfLockStatus.getFeatures().setCopyable(false);
		wfLockStatus.getFeatures().setImportable(false);
		wfLockStatus.getFeatures().setExportable(false);
		wfLockStatus.getFeatures().setBulkEditable(false);
		wfLockStatus.getFeatures().setF7BatchFill(false);
		wfLockStatus.getFeatures().setConvertTote(false);
		
		wfLockStatus.setSupportQingAnalysis(false);

		// The select field offers exactly two options, unlock then locked, each with the code and
		// name from WfLockStatusEnum.
		CustomSelectContent customContent = new CustomSelectContent();
		customContent.setBgcSwitch(false);
		SelectItem unLock = new SelectItem();
		unLock.setValue(WfConsts.WfLockStatusEnum.UNLOCK.getCode());
		unLock.setLabel(new LocaleString(WfConsts.WfLockStatusEnum.UNLOCK.getName()));
		customContent.getOps().add(unLock);
		
		SelectItem locked = new SelectItem();
		locked.setValue(WfConsts.WfLockStatusEnum.LOCKED.getCode());
		locked.setLabel(new LocaleString(WfConsts.WfLockStatusEnum.LOCKED.getName()));
		customContent.getOps().add(locked);
		
		wfLockStatus.setCustomContent(customContent);
		
		// The field goes into the bill entity's own item list and also into the entity metadata's
		// flat item list.
		billEntity.getItems().add(wfLockStatus);
		entityMeta.getItems().add(wfLockStatus);
	}

	/**
	 * Skips a grid whose parent id matches, ignoring case, an AdvConAp already in the form.
	 */
	private static void fixupNoCodeEntryAp(FormMetadata formMeta, EntityMetadata entityMeta, NoCodeEntryAp noCodeEntryAp) {
		// 明细表在高级面板中存在，则不需要修复
		boolean fixedUp = formMeta.getItems().stream()
				.anyMatch(i -> i.getId().equalsIgnoreCase(noCodeEntryAp.getParentId()) && i instanceof AdvConAp);
		if (fixedUp) {
			return;
		}
		// The same fresh id serves as both key and id of the new container.
		String advconapId = Uuid16.create().toString();
		NoCodeAdvConAp advconap = new NoCodeAdvConAp();
		advconap.setKey(advconapId);
		advconap.setName(noCodeEntryAp.getName());
		advconap.setId(advconapId);
		advconap.setIndex(2);
		// The container takes the grid's current parent. addControl later moves the grid into the
		// container's child panel, so the container takes the grid's place in the layout.
		advconap.setParentId(noCodeEntryAp.getParentId());
		advconap.setCollapsible(true);
		advconap.setGrow(0);
		advconap.setShrink(0);
		advconap.setColumnSpan(noCodeEntryAp.getColumnSpan());
		// This replaces the index 2 set above, so the container ends up with the grid's own index.
		advconap.setIndex(noCodeEntryAp.getIndex());
		// Records the entry's key under "tableId" and copies a "Visibility" custom property only
		// when the grid has one.
		advconap.getCustomProperties().put("tableId", noCodeEntryAp.getEntry().getKey());
		if (noCodeEntryAp.getCustomProperties().containsKey("Visibility")) {
			advconap.getCustomProperties().put("Visibility", noCodeEntryAp.getCustomProperties().get("Visibility"));
		}
		addControl(formMeta, entityMeta, advconap, noCodeEntryAp);
	}

	/**
	 * The entry must be a NoCodeEntryEntity, or this cast throws ClassCastException.
	 */
	private static void addControl(FormMetadata formMeta, EntityMetadata entityMeta, AdvConAp advconap, NoCodeEntryAp noCodeEntryAp) {
		// 新增分录
		NoCodeEntryEntity entryEntity = (NoCodeEntryEntity) noCodeEntryAp.getEntry();
		Operation newEntryOperation = new Operation();
		// Operation ids are lowercased, and each one doubles as the operation key. The toolbar
		// buttons and the delete column item reference these keys.
		String newEntryOperationId = Uuid16.create().toString().toLowerCase();
		newEntryOperation.setId(newEntryOperationId);
		newEntryOperation.setKey(newEntryOperationId);
		newEntryOperation
				.setName(new LocaleString(ResManager.loadKDString("新增分录", "FixupEntryEntityMeta_10", "bos-nocode-service")));
		newEntryOperation.setOperationType(NEW_ENTRY);
		EntryOpParameter newOpParam = new EntryOpParameter();
		newOpParam.setEntryId(entryEntity.getId());
		newEntryOperation.setParameter(newOpParam);

		// 删除分录
		Operation deleteEntryOperation = new Operation();
		String deleteEntryOperationId = Uuid16.create().toString().toLowerCase();
		deleteEntryOperation.setId(deleteEntryOperationId);
		deleteEntryOperation.setKey(deleteEntryOperationId);
		deleteEntryOperation
				.setName(new LocaleString(ResManager.loadKDString("删除分录", "FixupEntryEntityMeta_11", "bos-nocode-service")));
		deleteEntryOperation.setOperationType(DELETE_ENTRY);
		EntryOpParameter delOpParam = new EntryOpParameter();
		delOpParam.setEntryId(entryEntity.getId());
		deleteEntryOperation.setParameter(delOpParam);

		// 批量导入
		Operation batchImportOperation = new Operation();
		String batchImportOperationId = Uuid16.create().toString().toLowerCase();
		batchImportOperation.setId(batchImportOperationId);
		batchImportOperation.setKey(batchImportOperationId);
		batchImportOperation.setName(new LocaleString(getBatchImportTitle()));
		batchImportOperation.setOperationType(BATCH_IMPORT_DATA);
		EntryOpParameter batchImportOpParam = new EntryOpParameter();
		batchImportOpParam.setEntryId(entryEntity.getId());
		batchImportOperation.setParameter(batchImportOpParam);

		// 批量导出
		Operation batchExportOperation = new Operation();
		String batchExportOperationId = Uuid16.create().toString().toLowerCase();
		batchExportOperation.setId(batchExportOperationId);
		batchExportOperation.setKey(batchExportOperationId);
		batchExportOperation.setName(new LocaleString(getBatchExportTitle()));
		batchExportOperation.setOperationType(BATCH_EXPORT_DATA);
		EntryOpParameter batchExportOpParam = new EntryOpParameter();
		batchExportOpParam.setEntryId(entryEntity.getId());
		batchExportOperation.setParameter(batchExportOpParam);

		// 选择分录
		Operation selectRecordOperation = new Operation();
		String selectRecordOperationId = Uuid16.create().toString().toLowerCase();
		selectRecordOperation.setId(selectRecordOperationId);
		selectRecordOperation.setKey(selectRecordOperationId);
		selectRecordOperation.setName(new LocaleString("选择"));
		selectRecordOperation.setOperationType(SELECT_ENTRY);
		EntryOpParameter selectOpParam = new EntryOpParameter();
		selectOpParam.setEntryId(entryEntity.getId());
		selectRecordOperation.setParameter(selectOpParam);

		// 同步到entityMeta
		List<Operation> operations = entityMeta.getRootEntity().getOperations();
		operations.add(newEntryOperation);
		operations.add(deleteEntryOperation);
		operations.add(batchImportOperation);
		operations.add(batchExportOperation);
		operations.add(selectRecordOperation);

		// 同步到formMeta
		List<ControlAp<?>> formItems = formMeta.getItems();
		AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
		String advConChildPanelApId = Uuid16.create().toString();
		advConChildPanelAp.setId(advConChildPanelApId);
		advConChildPanelAp.setKey(advConChildPanelApId);
		advConChildPanelAp.setName(new LocaleString(
				ResManager.loadKDString("高级面板子容器", "FixupEntryEntityMeta_12", "bos-nocode-service")));
		advConChildPanelAp.setParentId(advconap.getId());
		// Inside the container the toolbar gets index 1 and the child panel index 2.
		advConChildPanelAp.setIndex(2);
		advConChildPanelAp.setDirection("column");
		advConChildPanelAp.setWrap(false);
		advConChildPanelAp.setAlignItems("stretch");

		AdvConToolbarAp advConToolbarAp = new AdvConToolbarAp();
		String advConToolbarApId = Uuid16.create().toString();
		advConToolbarAp.setId(advConToolbarApId);
		advConToolbarAp.setKey(advConToolbarApId);
		advConToolbarAp.setName(new LocaleString(
				ResManager.loadKDString("高级面板工具栏", "FixupEntryEntityMeta_13", "bos-nocode-service")));
		advConToolbarAp.setParentId(advconap.getId());
		advConToolbarAp.setIndex(1);

		// 选择
		NoCodeAdvConBarItemAp tbSelect = new NoCodeAdvConBarItemAp();
		String tbSelectId = Uuid16.create().toString();
		tbSelect.setId(tbSelectId);
		tbSelect.setKey(tbSelectId);
		tbSelect.setName(NcMultiLangUtil.restoreLangValue(ResManager.loadKDString("选择", "FixupEntryEntityMeta_4", "bos-nocode-service", new Object[0]), "FixupEntryEntityMeta_4", "bos-nocode-service"));
		tbSelect.setOperationKey(selectRecordOperationId);
		tbSelect.setParentId(advConToolbarAp.getId());
		tbSelect.setBtnType(ADVCONBARITEM_TYPE_GHOST);
		tbSelect.setIcon(NCICON_ZENGJIA_YUAN);
		tbSelect.setIndex(0);
		if (noCodeEntryAp.getEntry() instanceof NoCodeRefBillTable) {
			tbSelect.setVisible(null);
		} else {
			tbSelect.setVisible("");
		}

		// 新增
		NoCodeAdvConBarItemAp tbNew = new NoCodeAdvConBarItemAp();
		String tbNewId = Uuid16.create().toString();
		tbNew.setId(tbNewId);
		tbNew.setKey(tbNewId);
		tbNew.setName(NcMultiLangUtil.restoreLangValue(ResManager.loadKDString("新增", "FixupEntryEntityMeta_7", "bos-nocode-service", new Object[0]), "FixupEntryEntityMeta_7", "bos-nocode-service"));
		// After restoreLangValue builds the name, the zh_CN entry is overwritten with the literal
		// text.
		tbNew.getName().put("zh_CN", "新增");
		tbNew.setOperationKey(newEntryOperationId);
		tbNew.setParentId(advConToolbarAp.getId());
		tbNew.setBtnType(ADVCONBARITEM_TYPE_GHOST);
		tbNew.setIcon(NCICON_ZENGJIA_YUAN);
		tbNew.setIndex(10);

		// 批量导入
		NoCodeAdvConBarItemAp tbBatchImport = new NoCodeAdvConBarItemAp();
		String tbBatchImportId = Uuid16.create().toString();
		tbBatchImport.setId(tbBatchImportId);
		tbBatchImport.setKey(tbBatchImportId);
		tbBatchImport.setName(new LocaleString(getBatchImportTitle()));
		tbBatchImport.setOperationKey(batchImportOperationId);
		tbBatchImport.setParentId(advConToolbarAp.getId());
		tbBatchImport.setIcon(NCICON_DAORU);
		tbBatchImport.setIndex(20);
		// The import and export buttons' visible values follow the grid's isShowBatImportBtn and
		// isShowBatExportBtn flags: null when the flag is true, an empty string when it is false.
		if (noCodeEntryAp.isShowBatImportBtn()) {
			tbBatchImport.setVisible(null);
		} else {
			tbBatchImport.setVisible("");
		}

		// 批量导出
		NoCodeAdvConBarItemAp tbBatchExport = new NoCodeAdvConBarItemAp();
		String tbBatchExportId = Uuid16.create().toString();
		tbBatchExport.setId(tbBatchExportId);
		tbBatchExport.setKey(tbBatchExportId);
		tbBatchExport.setName(new LocaleString(getBatchExportTitle()));
		tbBatchExport.setOperationKey(batchExportOperationId);
		tbBatchExport.setParentId(advConToolbarAp.getId());
		tbBatchExport.setIcon(NCICON_DAOCHU);
		tbBatchExport.setIndex(30);
		if (noCodeEntryAp.isShowBatExportBtn()) {
			tbBatchExport.setVisible(null);
		} else {
			tbBatchExport.setVisible("");
		}

		// 操作列
		noCodeEntryAp.setParentId(advConChildPanelAp.getId());
		// The operation column is a child of the grid with index 99 and width "80". Its only item
		// is a delete entry bound to the delete operation key.
		OperationColumnAp operColAp = new OperationColumnAp();
		String operColApId = Uuid16.create().toString();
		operColAp.setId(operColApId);
		operColAp.setParentId(noCodeEntryAp.getId());
		operColAp.setIndex(99);
		operColAp.setKey(operColApId);
		operColAp.setName(new LocaleString(ResManager.loadKDString("操作", "FixupEntryEntityMeta_14", "bos-nocode-service", new Object[0])));	
		operColAp.setWidth(new LocaleString("80"));
		OperationColItem delColItem = new OperationColItem();
		String delColItemId = Uuid16.create().toString();
		delColItem.setId(delColItemId);
		delColItem.setOperationKey(deleteEntryOperationId);
		delColItem.setOperationName(new LocaleString(ResManager.loadKDString("删除", "FixupEntryEntityMeta_15", "bos-nocode-service", new Object[0])));
		operColAp.getOperationColItems().add(delColItem);

		// The container, toolbar and child panel are always added. The new and select buttons are
		// added only when their checks pass.
		formItems.add(advconap);
		formItems.add(advConToolbarAp);
		formItems.add(advConChildPanelAp);
		// 新增
		if (canAddNewBtn(noCodeEntryAp)) {
			log.debug("newEntry=====" + tbNew.getKey());
			// The grid's "newEntry" custom property stores the new button's key. The "selectEntry"
			// property below stores the select button's key.
			noCodeEntryAp.getCustomProperties().put("newEntry", tbNew.getKey());
			formItems.add(tbNew);
		}
		// 选择
		if(canAddSelectBtn(noCodeEntryAp)) {
			noCodeEntryAp.getCustomProperties().put("selectEntry", tbSelect.getKey());
			formItems.add(tbSelect);
		}

		// 批量导入、批量导出
		formItems.add(tbBatchImport);
		formItems.add(tbBatchExport);
		formItems.add(operColAp);

	}

	/**
	 * 是否添加新增按钮
	 */
	private static boolean canAddNewBtn(NoCodeEntryAp noCodeEntryAp) {
		// Returns true for every grid except a reference table whose BlackFormUtil.isCosmicForm
		// check on getBillEntityIdEx passes.
		if (noCodeEntryAp.getEntry() instanceof NoCodeRefBillTable) {
			NoCodeRefBillTable table = (NoCodeRefBillTable) noCodeEntryAp.getEntry();
			// 引用的是苍穹表单时不添加新增按钮
			if (BlackFormUtil.isCosmicForm(table.getBillEntityIdEx())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 是否添加选择按钮
	 */
	private static boolean canAddSelectBtn(NoCodeEntryAp noCodeEntryAp) {
		// Returns false for non-reference grids. For a reference table, returns false only when
		// its source form is "1".
		if (noCodeEntryAp.getEntry() instanceof NoCodeRefBillTable) {
			NoCodeRefBillTable table = (NoCodeRefBillTable) noCodeEntryAp.getEntry();
			if("1".equals(table.getSourceForm())) {
				return false;
			}
			return true;
		}
		return false;
	}

}
