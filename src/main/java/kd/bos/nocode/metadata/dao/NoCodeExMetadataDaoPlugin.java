/*
 * Writes the runtime form of designer metadata for a form and, when the form and its entity share
 * one id, for that entity too. It reads the stored form and entity, builds runtime records, and
 * writes them inside a requiresNew transaction together with permission, object-type-reference,
 * entity-info and table-define rows. After commit it clears distributed and local caches, creates
 * the base-data reference table outside the transaction, and creates physical tables through
 * NoCodeAlterTableUtil. An instance keeps state between calls: appGroup redirects table names to
 * suffixed copies and must be set before saving, errors collects build errors and can stop the
 * write, and formMetaData and entireEntityMeta let builderSchemaAfterSave repeat the table build.
 * delete reverses the entity-info part for a removed form.
 */
package kd.bos.nocode.metadata.dao;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.PkSnapshotFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ObjectTypeRef;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.isv.MetaSignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.impl.ElasticFieldSync;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.botp.EntityTableInfo;
import kd.bos.metadata.dao.CacheType;
import kd.bos.metadata.dao.IMetadataDaoPlugIn;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.ModelCloudUtil;
import kd.bos.metadata.dao.MsMetadataDaoFacade;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.NameVersionEntryEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.RuntimeEntityMeta;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;
import kd.bos.metadata.report.IReportEntity;
import kd.bos.mservice.runmode.RunModeService;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcAppVersionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

/**
 * One instance holds the state of a save: the collected errors, the group set through setAppGroup,
 * and the last form and entity handled. An instance reused across saves therefore keeps errors and
 * cached types from earlier calls.
 */
public class NoCodeExMetadataDaoPlugin implements IMetadataDaoPlugIn {

	private static final Log LOGGER = LogFactory.getLog(NoCodeExMetadataDaoPlugin.class);

	private static final String KING_DEE = "kingdee";

	/**
	 * DENTITY_ID is the property name on the entity-info object, while FDENTITY_ID is the
	 * parameter name used in the raw SQL that filters the same column.
	 */
	private static final String DENTITY_ID = "dentityid";
	private static final String FDENTITY_ID = ":FDENTITYID";

	/**
	 * Fragments that the delete helpers join with a table alias taken from an IDataEntityType, so
	 * the statements follow any group-suffixed alias.
	 */
	private static final String DELETE_FROM = "delete from ";
	private static final String SELECT_SQL = "select fid from ";
	private static final String WHERE_SQL = " where fid = ?";

	private static final String BOS_METADATA = "bos-metadata";

	private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";

	/**
	 * Initial capacity for the small maps and lists built here. It is a sizing hint only, and
	 * collections grow past it as needed.
	 */
	private static final int INIT_CAPACITY = 10;

	/**
	 * JSON definition of the bos_entityinfo dynamic type. It is stored in T_META_MAINENTITYINFO on
	 * route sys.meta, with string primary key id in column FId, and carries the properties filled
	 * by buildMainEntityInfo and buildOtherMainEntityInfo. The multilingual name lives in the
	 * child locale type mapped to T_META_MAINENTITYINFO_L. The display names are fetched through
	 * ResManager once, while the class initialises, and are joined into the JSON text.
	 */
	private static final String strMainEntityInfo = "{\"_Type_\":\"BillEntityType\",\"Alias\":\"T_META_MAINENTITYINFO\",\"DBRouteKey\":\"sys.meta\",\"DisplayName\":{\"zh_CN\":\""+ ResManager.loadKDString("实体信息", "NoCodeExMetadataDaoPlugin_24", BOS_NOCODE_SERVICE, new Object[0])
			+"\"},\"Properties\":[{\"_Type_\":\"VarcharProp\",\"Alias\":\"FId\",\"PrimaryKey\":true,\"Name\":\"id\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FDEntityId\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("单据设计时实体Id", "NoCodeExMetadataDaoPlugin_25", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"dentityid\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FTableName\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("主表格", "NoCodeExMetadataDaoPlugin_26", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"tablename\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FPKFieldName\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("主键字段名", "NoCodeExMetadataDaoPlugin_27", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"pkfieldname\"},{\"_Type_\":\"IntegerProp\",\"Alias\":\"FPKFieldType\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("主键字段类型", "NoCodeExMetadataDaoPlugin_28", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"pkfieldtype\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FNumberFieldKey\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("编号字段标识", "NoCodeExMetadataDaoPlugin_29", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"numberfieldkey\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FNameFieldKey\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("名称字段标识", "NoCodeExMetadataDaoPlugin_30", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"namefieldkey\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"FNameIsLocale\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("名称是否多语言", "NoCodeExMetadataDaoPlugin_31", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"nameislocale\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FMainOrgFieldKey\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("主组织字段标识", "NoCodeExMetadataDaoPlugin_32", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"mainorgfieldkey\"},{\"DefValue\":{\"zh_CN\":null},\"_Type_\":" +
			"\"MuliLangTextProp\",\"DisplayName\":{\"zh_CN\":\""+ResManager.loadKDString("名称", "NoCodeExMetadataDaoPlugin_33", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"name\"},{\"_Type_\":" +
			"\"DynamicLocaleProperty\",\"ItemType\":{\"_Type_\":\"DynamicObjectType\",\"Alias\":\"T_META_MAINENTITYINFO_L\",\"DBRouteKey\":\"\",\"Properties\":[{\"_Type_\":" +
			"\"VarcharProp\",\"Alias\":\"FPkId\",\"PrimaryKey\":true,\"Name\":\"PkId\"},{\"_Type_\":\"VarcharProp\",\"Alias\":\"FLocaleId\",\"Name\":\"LocaleId\"},{\"_Type_\":" +
			"\"TextProp\",\"Alias\":\"FName\",\"Name\":\"name\"}],\"ExtendName\":\"Locale\",\"Name\":\"Locale\"},\"Name\":\"MultiLanguageText\"},{\"_Type_\":\"TextProp\"," +
			"\"Alias\":\"FMODELTYPE\",\"DisplayName\":{\"zh_CN\":\"领域模型类型\"},\"Name\":\"modeltype\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FBIZAPPID\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("应用Id", "NoCodeExMetadataDaoPlugin_34", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"bizappid\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FAPPID\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("应用number", "NoCodeExMetadataDaoPlugin_35", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"appid\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fcodenumber\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("显示编码规则配置", "NoCodeExMetadataDaoPlugin_36", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"codenumber\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fbilltype\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("启用单据类型", "NoCodeExMetadataDaoPlugin_37", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"billtype\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fbotp\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("参与单据转换", "NoCodeExMetadataDaoPlugin_38", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"botp\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\"," +
			"\"Alias\":\"fvoucher\",\"DisplayName\":{\"zh_CN\":\""+ResManager.loadKDString("参与凭证生成", "NoCodeExMetadataDaoPlugin_39", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"voucher\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\"," +
			"\"Alias\":\"fistemplate\",\"DisplayName\":{\"zh_CN\":\""+ResManager.loadKDString("是否模板", "NoCodeExMetadataDaoPlugin_40", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"istemplate\"},{\"DefValue\":true,\"_Type_\":\"BooleanProp\",\"Alias\":\"fisqinganalysis\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("支持轻分析", "NoCodeExMetadataDaoPlugin_41", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"isqinganalysis\"},{\"DefValue\":true,\"_Type_\":\"BooleanProp\",\"Alias\":\"fenableimport\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("允许导入导出", "NoCodeExMetadataDaoPlugin_42", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"enableimport\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"FNoSearchEnabled\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("支持按编码检索", "NoCodeExMetadataDaoPlugin_43", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"nosearchenabled\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fisprint\",\"DisplayName\":" +
			"{\"zh_CN\":\""+ResManager.loadKDString("支持打印", "NoCodeExMetadataDaoPlugin_44", BOS_NOCODE_SERVICE, new Object[0])+"\"},\"Name\":\"isprint\"},{\"DefValue\":false,\"_Type_\":" +
			"\"BooleanProp\",\"Alias\":\"fenablenameversion\",\"DisplayName\":{\"zh_CN\":\""+ResManager.loadKDString("支持名称版本化", "NoCodeExMetadataDaoPlugin_45", BOS_NOCODE_SERVICE, new Object[0])+ "\"},\"Name\":\"enablenameversion\"}],\"ExtendName\":" +
			"\"bos_entityinfo\",\"Name\":\"bos_entityinfo\"}";
	
	/**
	 * Parsed once per class load and shared by all instances. getMainEntityInfoType derives the
	 * per-group type from it. When no group is set, that method hands back this same object.
	 */
	private static final DynamicObjectType mainEntityInfoType = (DynamicObjectType) EntityItemTypes.fromJsonString(strMainEntityInfo);

	/**
	 * Receives the form and entity build errors of every non-draft save on this instance. Nothing
	 * in this class clears the list. hasBuildError treats entries of level 2 as blocking, and
	 * getBuildErrors exposes the same list object.
	 */
	private List<ErrorInfo> errors = new ArrayList<>();

	/**
	 * The entity metadata of the most recent buildAndSaveRuntimeMeta call, kept so
	 * builderSchemaAfterSave can run the table build again later.
	 */
	private EntityMetadata entireEntityMeta;

	/**
	 * Receives this plugin plus the current form and entity at the before-save, before-transaction
	 * and before-end-transaction points of a save.
	 */
	private MsMetadataDaoFacade facade = new MsMetadataDaoFacade();

	/**
	 * Set to the first FormMetadata passed to saveRuntimeMeta, before that form may be swapped for
	 * the stored runtime copy. The schema build only runs when this form's id equals its entity
	 * id.
	 */
	private FormMetadata formMetaData;

	/**
	 * Refreshed after each committed save by querying for extension designs whose ISV differs from
	 * the KING_DEE constant.
	 */
	private boolean hasExtMeta = false;

	public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    /**
     * Group name for table routing. A blank value or "defaultGroup" means the default tables. Any
     * other value suffixes table aliases, is passed to the readers, version manager and sign
     * service, and makes readRuntimeMeta fall back to the default tables.
     */
    private String appGroup;

	/**
	 * Lazily built on the first getMainEntityInfoType call from the appGroup value in force at
	 * that time. Later changes to appGroup do not rebuild it.
	 */
	private DynamicObjectType grayMainEntityInfoType;
	

	/**
	 * Builds the entity-info type once per instance. getGrayDataEntityType redirects the main
	 * table alias, and then the locale item type of the MultiLanguageText property gets the same
	 * suffix. With appGroup "g1", for example, the locale alias T_META_MAINENTITYINFO_L becomes
	 * T_META_MAINENTITYINFO_L_g1, so the name rows follow the main table into the group.
	 */
	private DynamicObjectType getMainEntityInfoType() {
		if (grayMainEntityInfoType == null) {
			grayMainEntityInfoType = (DynamicObjectType) getGrayDataEntityType(mainEntityInfoType);
			IDataEntityType localeDet = ((DynamicLocaleProperty) grayMainEntityInfoType.getProperties()
					.get("MultiLanguageText")).getDynamicCollectionItemPropertyType();
			localeDet.setAlias(getGrayTableName(localeDet.getAlias()));
		}
		return grayMainEntityInfoType;
	}

	/**
	 * Forms go to the FormMetadata overload. Entity metadata has the parent id cleared on the root
	 * entity's items. Any other metadata type is left untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void clearRootChildenParentId(AbstractMetadata metadata) {
		if (metadata instanceof FormMetadata)
			clearRootChildenParentId((FormMetadata) metadata);
		else if (metadata instanceof EntityMetadata) {
			clearRootChildenParentId(((EntityMetadata) metadata).getRootEntity().getItems());
		}
	}

	@SuppressWarnings("unchecked")
	private void clearRootChildenParentId(FormMetadata metadata) {
		// The form index is built before the root items are walked. For bill forms, the embedded
		// list metadata, when present, gets the same index-then-clear treatment.
		metadata.createIndex();
		clearRootChildenParentId(metadata.getRootAp().getItems());
		if (metadata.getRootAp() instanceof BillFormAp) {
			BillFormAp billFormAp = (BillFormAp) metadata.getRootAp();
			if (billFormAp.getListMeta() != null) {
				billFormAp.getListMeta().createIndex();
				clearRootChildenParentId(billFormAp.getListMeta().getRootAp().getItems());
			}
		}
	}

	/**
	 * Sets the parent id to an empty string on each element of the given list only. Nested
	 * children are not visited, and an empty list does nothing.
	 */
	private void clearRootChildenParentId(List<? extends AbstractElement> els) {
		for (AbstractElement el : els) {
			el.setParentId("");
		}
	}

	/**
	 * For business apps that ModelCloudUtil reports as model-cloud, this marks both the design
	 * record and the root entity as templates. Other apps are left unchanged.
	 */
	@Override
	public void setDesignMeta(AbstractMetadata abstractMetadata, DesignMeta designMeta) {
		if (ModelCloudUtil.isModalCloud(designMeta.getBizappId())) {
			designMeta.setTemplate(true);
			if (abstractMetadata instanceof EntityMetadata)
				((EntityMetadata) abstractMetadata).getRootEntity().setTemplate(true);
		}
	}

	@Override
	public void save(AbstractMetadata[] metadatas) {
		FormMetadata formMeta = null;
		for (AbstractMetadata metadata : metadatas) {
			if (metadata instanceof FormMetadata) {
				formMeta = (FormMetadata) metadata;
				break;
			}
		}
		if (formMeta == null) {
			return;
		}
	}

	/**
	 * The interface entry point always saves in non-draft mode, so build errors are collected and
	 * can stop the write.
	 */
	@Override
	public void saveRuntimeMeta(AbstractMetadata[] metadatas) {
		saveRuntimeMeta(false, metadatas);
	}

	/**
	 * Only errors of level 2 block the write. Lower levels are kept but ignored here, and an empty
	 * list yields false.
	 */
	private boolean hasBuildError() {
		for (ErrorInfo errorInfo : errors) {
			if (errorInfo.getLevel() == 2) return true;
		}
		return false;
	}

	protected void setFormMetaData(FormMetadata formMetaData) {
		this.formMetaData = formMetaData;
	}

	/**
	 * Gives the one shared build context to every metadata up to and including the first
	 * FormMetadata. Items after that form get no context, and with no form at all the call returns
	 * without writing. If isDraft is true, build errors are not collected, so the write goes ahead
	 * unless earlier calls left blocking errors.
	 */
	public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
		FormMetadata formMeta = null;
		MetaBuildContext context = new MetaBuildContext();
		// A rebuild group is put on the context only when appGroup is set. Otherwise the context
		// keeps its defaults.
		if (StringUtils.isNotBlank(appGroup)) context.setRebuildAppGroup(appGroup);
		for (AbstractMetadata metadata : metadatas) {
			metadata.setBuildContext(context);
			if (metadata instanceof FormMetadata) {
				formMeta = (FormMetadata) metadata;
				formMetaData = (FormMetadata) metadata;
				break;
			}
		}
		if (formMeta == null) {
			return;
		}

		// before save runtimemeta
		beforeSaveRuntimemeta(formMeta);
		String formId = formMeta.getId();
		// For dev type "2", the master id becomes the form id and the runtime flag is cleared.
		// This forces the next branch to reload the stored form under the master id.
		if ("2".equals(formMeta.getDevType())) {
			formId = formMeta.getMasterId();
			formMeta.setRuntime(false);
		}

		// The stored design form replaces the passed one only if it was found and carries entity
		// metadata. Otherwise the passed form goes on as it is.
		if (!formMeta.isRuntime()) {
			FormMetadata formMetadata = (FormMetadata) readRuntimeMeta(formId, MetaCategory.Form);
			if (formMetadata != null) {
				if (formMetadata.getEntityMetadata() != null) {
					formMeta = formMetadata;
				}
			}
		}

		if (formMeta == null){
			throw new RestApiException("read runtime meta fail");
		}
		EntityMetadata entityMeta = formMeta.getEntityMetadata();

		// A form that names an entity must end up with entity metadata of exactly that id. The
		// bound one is used only when its id matches, otherwise the entity is read, and a missing
		// entity aborts with KDBizException.
		if (StringUtils.isNotBlank(formMeta.getEntityId())) {
			if (entityMeta == null || !formMeta.getEntityId().equals(entityMeta.getId())) {
				entityMeta = (EntityMetadata) readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
			}
			if (entityMeta == null) {
				throw new KDBizException(ResManager.loadKDString("表单绑定的实体不存在，可能已被删除.", "NoCodeExMetadataDaoPlugin_22", BOS_NOCODE_SERVICE, new Object[0]));
			}
			// The old key is the number under which entity info was last saved for this entity id,
			// or the current key when none is recorded. buildEntityInfos, buildDetailEntityInfos,
			// deleteRefObjectType and clearCache later use it to find rows stored under the
			// previous number.
			String oldKey = readOldMainEntityNumber(entityMeta);
			if (StringUtils.isBlank(oldKey)) {
				oldKey = entityMeta.getKey();
			}
			entityMeta.setOldKey(oldKey);
			formMeta.bindEntityMetadata(entityMeta);
			// The entity gets the same context as the form, so both are built under one context.
			entityMeta.setBuildContext(context);
		}

		buildAndSaveRuntimeMeta(isDraft, formMeta, formId, entityMeta);
	}

	protected void beforeSaveRuntimemeta(FormMetadata formMeta) {
		facade.beforeSaveRuntimeMeta(this, formMeta);
	}

	protected void afterSaveRuntimemeta(FormMetadata formMeta) {
		facade.afterSaveRuntimeMeta(this, formMeta);
	}

	protected void buildAndSaveRuntimeMeta(boolean isDraft, FormMetadata formMeta, String formId,
			EntityMetadata entityMeta) {
		// The entry-entity fix-up runs before the facade hook and before any runtime record is
		// built, so both the hook and the builders see the fixed metadata.
		FixupEntryEntityMeta.fixup(formMeta, entityMeta);

		facade.beforeBeforeTransaction(this, formMeta, entityMeta);
		String errSql = "";
		NoCodeMetaVersionManager verManager = new NoCodeMetaVersionManager();
		verManager.setAppGroup(appGroup);
		// The version manager supplies the runtime version for this form id. When it returns null,
		// the version is the BOSRuntime version followed by the current time formatted as
		// "yyyy-MM-dd hh:mm:ss:SSS".
		String runtimeVersion = verManager.buildRuntimeVersion(formId);
		if (runtimeVersion == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS");
			runtimeVersion = BOSRuntime.getVersion() + sdf.format(new Date());
		}

		// Form runtime records are built for every save, but their errors count only when not in
		// draft mode.
		List<RuntimeFormMeta> formRuntimeMetas = formMeta.buildRuntimeMetadata(runtimeVersion);
		if(!isDraft) {
			errors.addAll(formMeta.getBuildErrors());
		}

		List<RuntimeEntityMeta> entityRuntimeMetas = null;
		List<PermissionMeta> permmetas = null;
		List<PublishAppMeta> publishAppMetas = null;
		List<ObjectTypeRef> refObjectTypes = null;

		// Entity runtime records are built only when the entity shares the form's id. A form "f1"
		// bound to entity "e1", for example, saves only form runtime records, and it skips the
		// permission, reference and entity-info steps as well.
		if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
			entityRuntimeMetas = entityMeta.buildRuntimeMetadata(runtimeVersion);

			// For forms enabled for nocode runtime metadata, extra NOCODE records are appended to
			// the same list before the attachment pass below.
			boolean isNocode = NcAppVersionUtil.isEnableNcRuntimeMetaByForm(formId);
			if (isNocode) {
				buildNoCodeRuntimeEntityMetadata(formMeta, entityMeta, entityRuntimeMetas, runtimeVersion);
			}
			// 附件引用的类型标记为 Master
			for (RuntimeEntityMeta meta : entityRuntimeMetas) {
				// Only records of type 11 are rewritten. Their JSON data is parsed, each
				// RefPropTypes entry whose Id is "bd_attachment" gets Master set to true, and the
				// map is serialised back. Records without RefPropTypes keep their data unchanged.
				if (meta.getType() != 11) continue;
				String data = meta.getData();
				Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
				if(!dataMap.containsKey("RefPropTypes")) continue;
				List<Map<String, Object>> refPropTypes = (ArrayList<Map<String, Object>>)dataMap.get("RefPropTypes");
				for (Map<String, Object> map : refPropTypes) {
					if ("bd_attachment".equals(map.get("Id"))) {
						map.put("Master", true);
					}
				}
				data = SerializationUtils.toJsonString(dataMap);
				meta.setData(data);
			}

			if(!isDraft) {
				errors.addAll(entityMeta.getBuildErrors());
			}
		}
		// Stops before any database write when a level-2 error is present, and that includes
		// errors left by earlier calls on this instance. Callers then read the errors through
		// getBuildErrors.
		if(hasBuildError()) return;

		// Permission, object-type-reference and publish-app records are built outside the
		// transaction and only for an entity that shares the form's id.
		if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
			permmetas = entityMeta.buildPermissionMetas();
			refObjectTypes = entityMeta.buildObjectTypeRefs();
			publishAppMetas = entityMeta.buildPublishAppMetas();
		}

		beforeTransaction(formMeta, entityMeta);

		// log_s gathers diagnostic lines from buildEntityInfos and saveEntityInfo. ids records the
		// permission ids. Both end up in the wrapped exception message if the transaction fails.
		StringBuilder log_s = new StringBuilder();
		StringBuilder ids = new StringBuilder("PermissionMeta.ids:");

		// All runtime, permission, reference, entity-info and sign writes happen under this
		// requiresNew handle. Any Throwable marks it for rollback before it is rethrown or
		// wrapped.
		try (TXHandle txh = TX.requiresNew()) {
			try {
				beginTransaction(formMeta, entityMeta);

				// The business-rule fix-up runs on the form runtime records just before they are
				// written.
				FixupBizRuleMeta.fixup(formMeta, formRuntimeMetas);
				saveRuntimeMetaToDB(formMeta, formRuntimeMetas.toArray(), RuntimeFormMeta.class);

				if (entityRuntimeMetas != null) {
					saveRuntimeMetaToDB(entityMeta, entityRuntimeMetas.toArray(), RuntimeEntityMeta.class);

					// Permission rows are deleted by entity id and rewritten under a nested
					// requiresNew handle. A failure inside that handle marks only this handle for
					// rollback and then propagates outward.
					try (TXHandle txp = TX.requiresNew()) {
						try {
							IDataEntityType permMetaType = OrmUtils.getDataEntityType(PermissionMeta.class);
							deletePermFunction(permMetaType, entityMeta.getId());
							if (permmetas != null) {
								ids.append("before save:");
								for (PermissionMeta pm : permmetas) {
									ids.append(pm.getId()).append(",");
								}
							}

							if (permmetas != null) {
								// A failure while saving the permission rows is logged and
								// swallowed, so the save goes on without them.
								try {
									BusinessDataWriter.save(permMetaType, permmetas.toArray());
								} catch (Exception ex) {
									LOGGER.error(ex);
								}
							}

							IDataEntityType publishMetaType = OrmUtils.getDataEntityType(PublishAppMeta.class);
						} catch (Throwable e) {
							txp.markRollback();
							throw e;
						}
					}

					// Reference rows are looked up under the old key, so rows left by a renamed
					// entity are replaced. The new rows are then written to the group-suffixed
					// table.
					IDataEntityType refObjectType = getGrayDataEntityType(
							OrmUtils.getDataEntityType(ObjectTypeRef.class));
					deleteRefObjectType(refObjectType, entityMeta.getOldKey());
					if (refObjectTypes != null) {
						BusinessDataWriter.save(refObjectType, refObjectTypes.toArray());
					}
				}

				// buildEntityInfos returns null for roots that are not bill, report or main
				// entities and for bos_entityinfo itself. In that case the detail rows are
				// computed but nothing is saved.
				if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
					DynamicObject entityInfoObj = buildEntityInfos(entityMeta, log_s);
					List<EntityTableInfo> detailEntityInfos = buildDetailEntityInfos(entityMeta);

					if (entityInfoObj != null) {
						saveEntityInfo(entityInfoObj, detailEntityInfos, log_s);
					}
				}

				// The ISV sign is recorded against the form number inside the same transaction,
				// using the instance's group.
				String isvSign = formMeta.getIsvSign();
				String formNumber = formMeta.getKey();
				MetaSignService metaSignSvr = new MetaSignService();
				metaSignSvr.setAppGroup(appGroup);
				metaSignSvr.insertSign(formNumber, isvSign);

				facade.beforeEndTransaction(this, formMeta, entityMeta);

				endTransaction(formMeta, entityMeta);

			} catch (Throwable e) {
				txh.markRollback();
				if (e instanceof KDException)
					throw (KDException) e;

				if (e instanceof OrmException)
					throw (OrmException) e;

				if (permmetas != null) {
					ids.append("  ----   after save:");
					for (PermissionMeta pm : permmetas) {
						ids.append(pm.getId()).append(",");
					}
				}
				if (permmetas != null) {
					// When the exception has a blank message, the stack trace text is recorded
					// instead.
					if (StringUtils.isBlank(e.getMessage()) && e instanceof Exception) {
						String msg = ExceptionUtils.getExceptionStackTraceMessage((Exception) e);
						ids.append(msg);
					} else {
						ids.append(e.getMessage());
					}
				}
				ids.append(log_s.toString());
				throw new KDException(e, BosErrorCode.sQL,
						new Object[] { String.format("Error:%s. sql:%s", ids.toString(), errSql) });
			}
		}
		// Runs only after a commit. It calls the after hook, refreshes hasExtMeta, clears the
		// caches for the form, for a same-id entity and for the design tables, and only then
		// creates tables.
		afterTransaction(formMeta, entityMeta);

		hasExtMeta = hasExtMeta(formMeta.getId());

		clearCache(formMeta);
		if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
			clearCache(entityMeta);
		}
		clearBizObjectCache(formMeta.getKey());

		if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
			// 引用表在当前事务之外创建
			try (TXHandle txh = TX.notSupported()) {
				try {
					buildRefTable(entityMeta);
				} catch (Throwable e) {
					txh.markRollback();
					throw e;
				}
			}
		}

		// The entity is stored for builderSchemaAfterSave. Tables are created here only when the
		// form first passed to saveRuntimeMeta has the same id as its entity.
		entireEntityMeta = entityMeta;
		if (formMetaData != null && formMetaData.getId().equals(formMetaData.getEntityId())) {
			builderSchema(entireEntityMeta, false);
		}
	}
	
	/**
	 * Appends one NOCODE runtime record per reference field, keyed by the referenced bill and
	 * carrying its PropsDisplay. User and organisation reference bills are skipped, and so are
	 * bills that MetadataDao.checkNumber does not find. A final record keyed by the entity's own
	 * key holds the field tree, a map from field key to referenced bill id, and isSoftDeleted
	 * false. Two fields pointing at bill "b1" give two records keyed "b1".
	 */
	private void buildNoCodeRuntimeEntityMetadata(FormMetadata formMeta, EntityMetadata entityMeta, List<RuntimeEntityMeta> entityRuntimeMetas, String runtimeVersion) {
		Map<String, String> refBillInfos = new HashMap<>(INIT_CAPACITY);
		List<INoCodeRefBillField> refFields = entityMeta.getItems().stream().filter(i -> i instanceof INoCodeRefBillField)
				.map(r -> (INoCodeRefBillField) r).collect(Collectors.toList());
		if (!refFields.isEmpty()) {
			for (INoCodeRefBillField refField: refFields) {
				String billEntityId = refField.getBillEntityId();
				if (NcEntityTypeUtil.isRefBillOfUser(billEntityId) || NcEntityTypeUtil.isRefBillOfOrg(billEntityId)) {
					continue;
				}
				
				// The existence check is cached in ThreadCache under "nc.form." plus the bill id,
				// so repeated references to one bill within the same thread query only once.
				Boolean isFormExist = ThreadCache.get("nc.form." + billEntityId, () -> {
					return MetadataDao.checkNumber(billEntityId);
				});
				if (!isFormExist) {
					continue;
				}
				
				Map<String, Object> refData = new HashMap<>(INIT_CAPACITY);
				refData.put("PropsDisplay", refField.getPropsDisplay());
				RuntimeEntityMeta meta = entityMeta.createRuntimeEntityMeta();
                meta.setType(RuntimeMetaType.NOCODE.getValue());
				meta.setKey(billEntityId); 
				meta.setData(SerializationUtils.toJsonString(refData));
				entityRuntimeMetas.add(meta);

				refBillInfos.put(refField.getKey(), billEntityId);
			}
		}

		Map<String, Object> selfData = new HashMap<>(INIT_CAPACITY);
		selfData.put("FieldTree", genFieldTree(formMeta));
		selfData.put("refBillInfos", refBillInfos);
		selfData.put("isSoftDeleted", false);
		RuntimeEntityMeta meta = entityMeta.createRuntimeEntityMeta();
        meta.setType(RuntimeMetaType.NOCODE.getValue());
		meta.setKey(entityMeta.getKey());
		meta.setData(SerializationUtils.toJsonString(selfData));
		entityRuntimeMetas.add(meta);
	}

	/**
	 * Builds the field tree with primary key fields, container grouping, attachment detail and
	 * real field types switched on.
	 */
	private List<ShowColumnInfo> genFieldTree(FormMetadata formMeta) {
		FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formMeta);
		return fieldTreeBuilder.withFeature(new FieldTreeBuilder.Feature[] {
			FieldTreeBuilder.Feature.IncludePK, FieldTreeBuilder.Feature.GroupContainer,
			FieldTreeBuilder.Feature.AttachmentDetail, FieldTreeBuilder.Feature.UseRealType
		}).build();
	}

	/**
	 * Resolves the runtime table for the given class, redirected to the group table when one is
	 * set, removes the rows recorded for this metadata id, and then saves the new records.
	 */
	protected void saveRuntimeMetaToDB(AbstractMetadata metadata, Object[] runtimeMetas, Class<?> claz) {
		IDataEntityType runtimeMetaType = getGrayDataEntityType(OrmUtils.getDataEntityType(claz));
		deleteRuntimeMeta(runtimeMetaType, metadata.getId());
		BusinessDataWriter.save(runtimeMetaType, runtimeMetas);
	}

	/**
	 * Returns true if any type "2" design row with this master id has a non-blank Fisv that
	 * differs from the KING_DEE constant, compared without case. No rows yields false.
	 */
	private boolean hasExtMeta(String formId) {
		String sql = "SELECT Fisv from t_meta_formdesign WHERE FType='2' and fmasterid = ? ";
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":fmasterid", java.sql.Types.VARCHAR, formId) };
		ResultSetHandler<Boolean> action = (ResultSet rs) -> {
			boolean result = false;
			while (rs.next()) {
				String isv = rs.getString("Fisv");
				if (StringUtils.isNotBlank(isv) && !KING_DEE.equalsIgnoreCase(isv)) {
					result = true;
				}
			}
			return result;
		};
		return DB.query(DBRoute.meta, sql, params, action);
	}

	/**
	 * The four transaction hooks do nothing here. beforeTransaction runs before the transaction
	 * opens, beginTransaction first inside it, endTransaction last inside it, and afterTransaction
	 * after commit.
	 */
	protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	protected void beginTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
	}

	/**
	 * Repeats the table build from the state of the last save. Before any save, or when that
	 * form's id differs from its entity id, it does nothing.
	 */
	public void builderSchemaAfterSave() {
		if (formMetaData != null && formMetaData.getId().equals(formMetaData.getEntityId())) {
			builderSchema(entireEntityMeta, false);
		}
	}

	/**
	 * Returns false for a null entity or a root that is not a BillEntity. Otherwise it creates
	 * each entity's table, or its extension table when builderExtSchema is set, and returns true
	 * if any create reported true. Exceptions are logged and rethrown before the name-version
	 * table step runs.
	 */
	private Boolean builderSchema(EntityMetadata entityMetadata, boolean builderExtSchema) {
		if (entityMetadata == null) {
			return false;
		}
		if (!(entityMetadata.getRootEntity() instanceof BillEntity)) {
			return false;
		}
		boolean ret = false;
		NoCodeAlterTableUtil util = getAlterTableUtil();
		List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
		boolean useSharding = ShardingUtil.isUseSharding(entityMetadata);
		try {

			for (Entity<?, ?> entity : entityList) {
				boolean createResult = false;
				if (builderExtSchema) {
					createResult = util.createExtTable(entityMetadata, entity, useSharding, null);
				} else {
					createResult = util.createTable(entityMetadata, entity, useSharding, null);
				}
				if (createResult) {
					ret = true;
				}
			}
		} catch (Exception e) {
			LOGGER.error(e);
			throw e;
		}

		createNameVersionTable(entityMetadata);
		
		// For LogBillFormModel forms, the Elastic field mapping is synced only when at least one
		// table create reported true.
		if (ret && formMetaData != null && "LogBillFormModel".equals(formMetaData.getModelType())) {
			ElasticFieldSync.update(formMetaData.getKey());
		}
		return ret;
	}

	/**
	 * Applies only to BaseEntity roots with name versioning enabled, and creates the table only if
	 * the root yields a name-version entry entity. No result is returned.
	 */
	private void createNameVersionTable(EntityMetadata entityMetadata) {
		if(!(entityMetadata.getRootEntity() instanceof BaseEntity))
			return;
		BaseEntity baseEntity = (BaseEntity) entityMetadata.getRootEntity();
		if(baseEntity.isEnableNameVersion()){
			NameVersionEntryEntity entryEntity = baseEntity.createNameVersionEntryEntity();
			if(entryEntity != null){
				NoCodeAlterTableUtil util = getAlterTableUtil();
				boolean useSharding = ShardingUtil.isUseSharding(entityMetadata);
				util.createTable(entityMetadata, entryEntity, useSharding);
			}
		}
	}

	/**
	 * Describes the base data by route key, entity key, table, primary key name and primary key
	 * type, and has BaseDataCheckRefrence create its reference table on the entity's own route.
	 * Returns false for a null entity or a root that is not a BaseEntity.
	 */
	private boolean buildRefTable(EntityMetadata entityMetadata) {
		if (entityMetadata == null || !(entityMetadata.getRootEntity() instanceof BaseEntity)) {
			return false;
		}
		BaseEntity rootEntity = (BaseEntity) entityMetadata.getRootEntity();

		BaseDataRefenceKey refKey = new BaseDataRefenceKey();
		refKey.setBaseDBRouteKey(entityMetadata.getDBRouteKey());
		refKey.setBaseEntityKey(rootEntity.getKey());
		refKey.setBaseTableName(rootEntity.getTableName());
		refKey.setBasePKFieldName(rootEntity.getPkFieldName());
		refKey.setBasePKFieldType(rootEntity.getPkType());

		BaseDataCheckRefrence chkRef = new BaseDataCheckRefrence();
		chkRef.createRefTable(new DBRoute(entityMetadata.getDBRouteKey()), refKey);
		return true;
	}

	/**
	 * Picks the entity-info object to save. If the old key is "a_old" and the key is "a_new", and
	 * a row "a_old" exists, a fresh object with id "a_new" is made, and saveEntityInfo later
	 * deletes "a_old". If the keys are equal, the loaded row is reused and updated. If no row
	 * exists, a fresh object with the current key is used.
	 */
	private DynamicObject buildEntityInfos(EntityMetadata entityMetadata, StringBuilder log_s) {
		if (!(entityMetadata.getRootEntity() instanceof BillEntity)
				&& !(entityMetadata.getRootEntity() instanceof IReportEntity)
				&& !(entityMetadata.getRootEntity() instanceof MainEntity)) {
			return null;
		}

		if (entityMetadata.getKey().equalsIgnoreCase("bos_entityinfo"))
			return null;

		DynamicObject entityInfoObj = null;
		String oldKey = StringUtils.isBlank(entityMetadata.getOldKey()) ? entityMetadata.getKey()
				: entityMetadata.getOldKey();
		log_s.append("entityMetadata.getOldKey():").append(entityMetadata.getOldKey()).append(System.lineSeparator());
		log_s.append("entityMetadata.getKey():").append(entityMetadata.getKey()).append(System.lineSeparator());
		
		DynamicObjectType dt = getMainEntityInfoType();
		if (StringUtils.isNotBlank(oldKey)) {
			DynamicObject[] objs = BusinessDataReader.load(new Object[] { oldKey }, dt, false);
			log_s.append("objs is null:").append(objs.length==0).append(System.lineSeparator());
			if (objs != null && objs.length > 0) {
				if (StringUtils.equalsIgnoreCase(entityMetadata.getKey(), oldKey)) {
					entityInfoObj = objs[0];
				} else {
					entityInfoObj = new DynamicObject(dt);
					entityInfoObj.set("id", entityMetadata.getKey());
				}
			}
		}

		if (entityInfoObj == null) {
			entityInfoObj = new DynamicObject(dt);
			entityInfoObj.set("id", entityMetadata.getKey());
		}
		// Bill roots get the full property set. Report and other main-entity roots get the reduced
		// set.
		if (entityMetadata.getRootEntity() instanceof BillEntity) {
			buildMainEntityInfo(entityMetadata, entityInfoObj);
		} else {
			buildOtherMainEntityInfo(entityMetadata, entityInfoObj);
		}

		return entityInfoObj;
	}

	/**
	 * Copies each language of the root name into the existing locale string, so languages missing
	 * from the root keep their earlier values. pkfieldname is cleared, the table name keeps its
	 * case, and enableimport is set only for QueryEntity roots. The bill-only flags keep their
	 * loaded or default values.
	 */
	private void buildOtherMainEntityInfo(EntityMetadata entityMetadata, DynamicObject entityInfoObj) {
		MainEntity rootEntity = entityMetadata.getRootEntity();
		ILocaleString name = entityInfoObj.getLocaleString("name");
		for (Map.Entry<String, String> entry : rootEntity.getName().entrySet()) {
			name.setItem(entry.getKey(), entry.getValue());
		}
		entityInfoObj.set("name", name);
		entityInfoObj.set("modeltype", entityMetadata.getModelType());
		entityInfoObj.set("bizappid", entityMetadata.getBizappId());
		entityInfoObj.set("appid", entityMetadata.getOriginAppNumber());
		entityInfoObj.set("dentityid", entityMetadata.getId());
		entityInfoObj.set("tablename", rootEntity.getTableName());
		entityInfoObj.set("pkfieldname", null);
		entityInfoObj.set("pkfieldtype", rootEntity.getPkType());

		Field<?> orgField = entityMetadata.getFieldById(rootEntity.getMainOrg());
		if (orgField != null) {
			entityInfoObj.set("mainorgfieldkey", orgField.getKey());
		}

		if (rootEntity instanceof QueryEntity) {
			entityInfoObj.set("enableimport", rootEntity.getBusinessControl().isEnableImport());
		}
	}

	/**
	 * Fills the bill properties. The table name and primary key name are lowercased, so
	 * "T_Demo_Bill" is stored as "t_demo_bill".
	 */
	private void buildMainEntityInfo(EntityMetadata entityMetadata, DynamicObject entityInfoObj) {
		BillEntity rootEntity = (BillEntity) entityMetadata.getRootEntity();
		ILocaleString name = entityInfoObj.getLocaleString("name");
		for (Map.Entry<String, String> entry : rootEntity.getName().entrySet()) {
			name.setItem(entry.getKey(), entry.getValue());
		}
		
		entityInfoObj.set("name", name);
		entityInfoObj.set("modeltype", entityMetadata.getModelType());
		entityInfoObj.set("bizappid", entityMetadata.getBizappId());
		entityInfoObj.set("appid", entityMetadata.getOriginAppNumber());
		entityInfoObj.set("dentityid", entityMetadata.getId());
		entityInfoObj.set("tablename",
				rootEntity.getTableName() == null ? null : rootEntity.getTableName().toLowerCase());
		entityInfoObj.set("pkfieldname",
				rootEntity.getPkFieldName() == null ? null : rootEntity.getPkFieldName().toLowerCase());

		entityInfoObj.set("pkfieldtype", rootEntity.getPkType());

		entityInfoObj.set("codenumber", rootEntity.getBusinessControl().isCodeNumber());

		entityInfoObj.set("billtype", rootEntity.getBusinessControl().isBillType());
		entityInfoObj.set("botp", rootEntity.getBusinessControl().isBotp());
		entityInfoObj.set("voucher", rootEntity.getBusinessControl().isVoucher());
		entityInfoObj.set("nosearchenabled", rootEntity.getBusinessControl().isNoSearchEnabled());
		entityInfoObj.set("istemplate", rootEntity.isTemplate());
		entityInfoObj.set("isqinganalysis", rootEntity.getBusinessControl().isQingAnalysis());
		entityInfoObj.set("enableimport", rootEntity.getBusinessControl().isEnableImport());
		entityInfoObj.set("isprint", rootEntity.getBusinessControl().isIsprint());

		Field<?> orgField = entityMetadata.getFieldById(rootEntity.getMainOrg());
		if (orgField != null) {
			entityInfoObj.set("mainorgfieldkey", orgField.getKey());
		}

		// For base data, the number and name keys come from the configured number and name fields,
		// lowercased. nameislocale is only ever set to true here, when the name field is
		// multilingual, and otherwise keeps its loaded or default value.
		if (rootEntity instanceof BaseEntity) {
			BaseEntity baseEntity = (BaseEntity) rootEntity;
			Field<?> numberField = entityMetadata.getFieldById(baseEntity.getNumberFieldId());
			if (numberField != null) {
				entityInfoObj.set("numberfieldkey", numberField.getKey().toLowerCase());
			}
			Field<?> nameField = entityMetadata.getFieldById(baseEntity.getNameFieldId());
			if (nameField != null) {
				entityInfoObj.set("namefieldkey", nameField.getKey().toLowerCase());
				if (nameField instanceof MuliLangTextField) {
					entityInfoObj.set("nameislocale", true);
				}
			}
			
			entityInfoObj.set("enablenameversion", baseEntity.isEnableNameVersion());
			
		} else if (rootEntity instanceof BillEntity) {
			if (StringUtils.isNotEmpty(rootEntity.getBillNo())) {
				entityInfoObj.set("numberfieldkey", rootEntity.getBillNo().toLowerCase());
			}
		}
	}

	/**
	 * Reads every t_meta_entityinfo row whose FID equals the given entity number into
	 * EntityTableInfo objects. The table name is fixed, not group-suffixed, and no matching rows
	 * yields an empty list.
	 */
	private List<EntityTableInfo> loadDetailEntityInfos(String entityNumber) {
		String selectSql = " select FENTRYID,FID,FSEQ,FMAINENTITYID,FENTITYID,FENTITYKEY,FTABLENAME,FTABLEID,FISDELETED "
				+ " from t_meta_entityinfo where FID = ? ";

		SqlParameter[] params = new SqlParameter[] { new SqlParameter(":FID", java.sql.Types.VARCHAR, entityNumber) };
		ResultSetHandler<List<EntityTableInfo>> action = (ResultSet rs) -> {
			List<EntityTableInfo> list = new ArrayList<EntityTableInfo>(INIT_CAPACITY);
			while (rs.next()) {
				EntityTableInfo tableInfo = new EntityTableInfo();

				tableInfo.setDeleted(rs.getBoolean("FISDELETED"));
				tableInfo.setTableid(rs.getLong("FTABLEID"));
				tableInfo.setTablename(rs.getString("FTABLENAME"));
				tableInfo.setEntitykey(rs.getString("FENTITYKEY"));
				tableInfo.setEntityid(rs.getString("FENTITYID"));
				tableInfo.setMainentityid(rs.getString("FMAINENTITYID"));
				tableInfo.setSeq(rs.getInt("FSEQ"));
				tableInfo.setId(rs.getString("FID"));
				tableInfo.setEntryid(rs.getString("FENTRYID"));
				list.add(tableInfo);
			}
			return list;
		};
		return DB.query(DBRoute.meta, selectSql, params, action);
	}

	/**
	 * Matches the stored table rows to the design entities that have a table name, by entity id,
	 * and numbers them again from 1. Say the stored rows are E1 and E3 and the design has E1 and
	 * E2. Then E1 is updated with seq 1, E3 is marked deleted with seq 2, and E2 is added as an
	 * insert row with seq 3. Every row is re-pointed to the current key and entity id.
	 */
	private List<EntityTableInfo> buildDetailEntityInfos(EntityMetadata entityMetadata) {
		Map<String, Entity<?, ?>> designEntitys = new HashMap<String, Entity<?, ?>>(16);
		for (Entity<?, ?> designEntity : entityMetadata.getEntitys()) {
			if (StringUtils.isBlank(designEntity.getTableName())) {
				continue;
			}
			String entityId = designEntity.getId();
			designEntitys.put(entityId, designEntity);
		}

		// 用于装载entity单据类型的DB实体
		String oldKey = StringUtils.isBlank(entityMetadata.getOldKey()) ? entityMetadata.getKey()
				: entityMetadata.getOldKey();
		List<EntityTableInfo> infos = loadDetailEntityInfos(oldKey);
		int i = 1;
		for (EntityTableInfo info : infos) {
			info.setSeq(i++);
			String entityId = info.getEntityid();
			Entity<?, ?> designEntity = designEntitys.get(entityId);
			info.setId(entityMetadata.getKey());
			info.setMainentityid(entityMetadata.getId());
			if (designEntity == null) {
				// 表已经不存在，应该逻辑删除
				info.setDeleted(true);
				continue;
			}
			info.setEntitykey(designEntity.getKey());
			info.setTablename(designEntity.getTableName());
			info.setDeleted(false);
			designEntitys.remove(entityId);
		}
		if (designEntitys.size() > 0) {
			// One string entry id and one long table id are generated per new entity in a single
			// batch each, and they are used in loop order through j.
			String[] strIds = DB.genStringIds("t_meta_entityinfo", designEntitys.size());
			long[] longIds = DB.genLongIds("t_meta_entityinfo", designEntitys.size());
			int j = 0;
			for (Entity<?, ?> designEntity : designEntitys.values()) {
				EntityTableInfo newInfo = new EntityTableInfo();
				newInfo.setEntryid(strIds[j]);
				newInfo.setId(entityMetadata.getKey());
				newInfo.setSeq(i);
				newInfo.setMainentityid(entityMetadata.getId());
				newInfo.setEntityid(designEntity.getId());
				newInfo.setEntitykey(designEntity.getKey());
				newInfo.setTablename(designEntity.getTableName());
				newInfo.setTableid(longIds[j]);
				newInfo.setDeleted(false);
				newInfo.setInsert(true);
				infos.add(newInfo);
				j++;
				i++;
			}
		}
		return infos;
	}

	/**
	 * Hashes the three values joined together, takes the first 16 hex digits (64 bits), and keeps
	 * BigInteger.longValue. Hashes whose top bit is set therefore come out as negative longs.
	 */
	@SuppressWarnings("unused")
	private long getTableId(String number, String mainentityid, String entityid) {
		String s = stringToMD5(number + mainentityid + entityid).substring(0, 16);
		BigInteger bi = new BigInteger(s, 16);
		long result = bi.longValue();
		LOGGER.debug("str2long: " + number + mainentityid + entityid + " : " + result);
		return result;
	}

	/**
	 * Hashes the text's bytes in the platform default charset. BigInteger with signum 1 reads the
	 * digest as a non-negative number before it is converted to hex.
	 */
	private String stringToMD5(String plainText) {

		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance("md5").digest(plainText.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(ResManager.loadKDString("没有这个md5算法", "NoCodeExMetadataDaoPlugin_23", BOS_NOCODE_SERVICE, new Object[0]), e);
		}
		String md5code = new BigInteger(1, secretBytes).toString(16);
		for (int i = 0; i < 32 - md5code.length(); i++) {
			md5code = "0" + md5code;
		}
		return md5code;
	}

	/**
	 * Looks up the numbers recorded for this entity id in the entity-info table. A row equal to
	 * the current key wins, then the first row returned, then the current key. With rows ["x_old"]
	 * and key "x_new", the result is "x_old".
	 */
	protected String readOldMainEntityNumber(EntityMetadata entityMetadata) {
		String sql = String.format("select FID from %s where FDENTITYID = ? ", getMainEntityInfoType().getAlias());
		SqlParameter[] params = new SqlParameter[] { new SqlParameter(FDENTITY_ID, java.sql.Types.VARCHAR, entityMetadata.getId()) };
		String[] oldKeys = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String[]>() {

			@Override
			public String[] handle(ResultSet rs) throws Exception {
				List<String> sRet = new ArrayList<>();
				try {
					while (rs.next()) {
						sRet.add(rs.getString("FID"));
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
				}
				return sRet.toArray(new String[sRet.size()]);
			}
		});
		String key = null;
		for (String oldKey : oldKeys) {
			if (StringUtils.equals(oldKey, entityMetadata.getKey())) {
				key = oldKey;
				break;
			}
		}
		if (StringUtils.isBlank(key)) {
			if (oldKeys.length > 0) {
				key = oldKeys[0];
			} else {
				key = entityMetadata.getKey();
			}
		}
		return key;
	}

	/**
	 * Replaces the entity's info rows. Rows with the same entity id but a different number are
	 * deleted from the main and locale tables. For a new object, its own locale rows are deleted
	 * too. Table-id clashes with other numbers are removed, the main object is saved, the detail
	 * rows are saved, and new tables are registered for BOTP.
	 */
	private void saveEntityInfo(DynamicObject entityInfoObj, List<EntityTableInfo> detailEntityInfos,
			StringBuilder log_sb) {
		// 删除老数据
		String dentityid = entityInfoObj.getString(DENTITY_ID);
		String tableName = getGrayTableName("T_META_MAINENTITYINFO");
		String tableNameMulLang = getGrayTableName("T_META_MAINENTITYINFO_L");
		log_sb.append("entityinfo id:").append(entityInfoObj.getString("id")).append(System.lineSeparator());
		String sqlReadOldKeys = String.format("select FID from %s where FDENTITYID = ? and FId != ? ", tableName);
		SqlParameter[] paramsReadOldKeys = new SqlParameter[] {
				new SqlParameter(":FDENTITYID", java.sql.Types.VARCHAR, entityInfoObj.getString(DENTITY_ID)),
				new SqlParameter(":FId", java.sql.Types.VARCHAR, entityInfoObj.getString("id")) };
		String[] oldKeys = DB.query(DBRoute.meta, sqlReadOldKeys, paramsReadOldKeys, new ResultSetHandler<String[]>() {

			@Override
			public String[] handle(ResultSet rs) throws Exception {
				List<String> sRet = new ArrayList<>();
				try {
					while (rs.next()) {
						sRet.add(rs.getString("FID"));
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
				}
				return sRet.toArray(new String[sRet.size()]);
			}
		});

		// Both deletes use one IN list built from the same parameters. Old keys ["a","b"], for
		// example, give "delete from T where FId in (?,?)" for each table.
		if (oldKeys != null && oldKeys.length > 0) {
			// 需要删除
			StringBuilder sqlDelMainEntity = new StringBuilder();
			StringBuilder sqlDelMulLang = new StringBuilder();
			sqlDelMainEntity.append(String.format("delete from %s where FId in (?", tableName));
			sqlDelMulLang.append(String.format("delete from %s where FId in (?", tableNameMulLang));
			List<SqlParameter> paramsDelMainEntity = new ArrayList<>(INIT_CAPACITY);
			paramsDelMainEntity.add(new SqlParameter(":FId", java.sql.Types.VARCHAR, oldKeys[0]));
			log_sb.append("oldKeys:");
			log_sb.append(oldKeys[0]);
			for (int i = 1; i < oldKeys.length; i++) {
				sqlDelMainEntity.append(",?");
				sqlDelMulLang.append(",?");
				paramsDelMainEntity.add(new SqlParameter(":FId" + String.valueOf(i), java.sql.Types.VARCHAR, oldKeys[i]));
				log_sb.append(",").append(oldKeys[i]);
			}
			sqlDelMainEntity.append(")");
			sqlDelMulLang.append(")");

			DB.execute(DBRoute.meta, sqlDelMainEntity.toString(), paramsDelMainEntity.toArray(new SqlParameter[paramsDelMainEntity.size()]));
			DB.execute(DBRoute.meta, sqlDelMulLang.toString(), paramsDelMainEntity.toArray(new SqlParameter[paramsDelMainEntity.size()]));
			log_sb.append(System.lineSeparator()).append(sqlDelMainEntity.toString()).append(System.lineSeparator());
		}
		
		// A freshly created object is inserted rather than updated, so any locale rows already
		// stored under its id are cleared first and do not clash with the insert.
		if (!entityInfoObj.getDataEntityState().getFromDatabase()) {
			// 先删除多语言表，再save主表实体
			String sqlDelDulMulLang = String.format("delete from %s where FId = ?", tableNameMulLang);
			SqlParameter[] paramsDelDulMainEntity = new SqlParameter[] {
					new SqlParameter(":FId", java.sql.Types.VARCHAR, entityInfoObj.getString("id")) };
			DB.execute(DBRoute.meta, sqlDelDulMulLang, paramsDelDulMainEntity);
		}
		
		// 删除entityinfo重复的tableid行
		log_sb.append("tableIds:");
		// Only rows about to be inserted contribute table ids. When there are none, the duplicate
		// cleanup is skipped, which also keeps deleteDuplicateTableId from getting an empty list.
		List<Long> tableIds = new ArrayList<>(INIT_CAPACITY);
		for (EntityTableInfo row : detailEntityInfos) {
			if (!row.isInsert()) {
				continue;
			}
			Long tableId = row.getTableid();
			tableIds.add(tableId);
			log_sb.append(tableId).append(",");
		}
		if (!tableIds.isEmpty()) {
			deleteDuplicateTableId(OrmUtils.getDataEntityType(EntityTableInfo.class),
					entityInfoObj.getString(DENTITY_ID), entityInfoObj.getString("id"), tableIds);
			log_sb.append(System.lineSeparator()).append("deleteDuplicateTableId dentityid:")
					.append(entityInfoObj.getString(DENTITY_ID)).append("id:").append(entityInfoObj.getString("id"));
		}

		BusinessDataWriter.save(entityInfoObj.getDynamicObjectType(), new Object[] { entityInfoObj });
		DataEntityType entityInfoType = (DataEntityType) OrmUtils.getDataEntityType(EntityTableInfo.class);
		List<EntityTableInfo> tableDefineDatas = new ArrayList<>();
		// Existing rows get a primary-key snapshot, so the writer treats them as rows already in
		// the database. Insert rows get none and are also collected for the table-define insert.
		for (EntityTableInfo obj : detailEntityInfos) {
			if (!obj.isInsert()) {
				PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
				pkSnapshotSet.Snapshots.add(PkSnapshotFactory.createDataEntitiesSnapshot(entityInfoType, obj));
				entityInfoType.setPkSnapshot(obj, pkSnapshotSet);
			} else {
				tableDefineDatas.add(obj);
			}
		}
		BusinessDataWriter.save(entityInfoType, detailEntityInfos.toArray());
		insertBotpTableRecord(tableDefineDatas);
	}

	/**
	 * Inserts one t_botp_tabledefine row per new table, with a generated id, the entity number,
	 * entry key, table name, table id, the current time and the current user id. The user id is 0
	 * when there is no request context or it has no user. An empty list returns before any id is
	 * generated.
	 */
	private void insertBotpTableRecord(List<EntityTableInfo> infos) {
		if (infos.isEmpty()) {
			return;
		}
		List<Object[]> params = new ArrayList<>(INIT_CAPACITY);
		RequestContext requestContext = RequestContext.get();
		long userId = 0;
		if (requestContext != null && StringUtils.isNotBlank(requestContext.getUserId())) {
			userId = Long.parseLong(requestContext.getUserId());
		}
		int i = 0;
		String[] strs = DB.genStringIds("t_botp_tabledefine", infos.size());
		for (EntityTableInfo info : infos) {
			SqlParameter[] value = new SqlParameter[] {
					new SqlParameter(":FID", java.sql.Types.VARCHAR, strs[i]),
					new SqlParameter(":FMainEntityKey", java.sql.Types.VARCHAR, info.getId()),
					new SqlParameter(":FEntryKey", java.sql.Types.VARCHAR, info.getEntitykey()),
					new SqlParameter(":FTableName", java.sql.Types.VARCHAR, info.getTablename()),
					new SqlParameter(":FTableId", java.sql.Types.VARCHAR, info.getTableid()),
					new SqlParameter(":FCreateTime", java.sql.Types.TIMESTAMP, new Date()),
					new SqlParameter(":FCreateUserId", java.sql.Types.BIGINT, userId)
			};
			i++;
			params.add(value);
		}
		String strInsertSQL = "INSERT INTO t_botp_tabledefine (FID,FMainEntityKey,FEntryKey,FTableName,FTableId,FCreateTime,FCreateUserId) "
				+ " VALUES (?, ?, ?, ?, ?, ?, ?) ";

		DB.executeBatch(DBRoute.meta, strInsertSQL, params);
	}

	/**
	 * Ignores its argument and returns the live list this instance has collected, including errors
	 * from earlier saves.
	 */
	public List<ErrorInfo> getBuildErrors(AbstractMetadata[] metadatas) {
		return errors;
	}

	/**
	 * For entities, it clears the distributed cache under both the old and the current key, the
	 * entity number stored by id, the local type cache, the ORM cache of the root table, and the
	 * parameter cache. For forms, it clears the key and its "_mob" and "_filter" variants ("abc",
	 * "abc_mob", "abc_filter") and then writes the current millisecond time as the new cache
	 * version. Both paths finish by clearing the run-mode "entity" cache.
	 */
	protected void clearCache(AbstractMetadata metadata) {
		if (metadata instanceof EntityMetadata) {
			EntityMetadata entityMetadata = (EntityMetadata) metadata;
			MetaCacheUtils.removeDistributeCache(new String[] { entityMetadata.getOldKey() });
			MetaCacheUtils.removeDistributeCache(new String[] { entityMetadata.getKey() });
			MetaCacheUtils.removeDistributeCache(metadata.getId(), "entitynumber", 0);
			EntityMetadataCache.removeDataEntityTypeLocalCache(entityMetadata.getKey());
			MainEntity rootEntity = entityMetadata.getRootEntity();
			if (StringUtils.isNotBlank(rootEntity.getTableName())) {
				DataEntityCacheManager cm = new DataEntityCacheManager(rootEntity.getTableName());
				cm.removeByDt();
			}
			clearParameterCache((EntityMetadata) metadata);
		} else if (metadata instanceof FormMetadata) {
			String key = ((FormMetadata) metadata).getKey();
			String mobKey = String.format("%s_mob", key);
			String filterKey = String.format("%s_filter", key);

			MetaCacheUtils.removeDistributeCache(new String[] { key, mobKey, filterKey });
			MetaCacheUtils.removeDistributeCache(metadata.getId(), "formnumber", 0);
			FormMetadataCache.removeLocalCache(key);
			FormMetadataCache.removeLocalCache(mobKey);
			FormMetadataCache.removeLocalCache(filterKey);

			String cacheVerKey = CacheType.getCacheVersionKey(key);
			MetaCacheUtils.putDistributeCache(key, cacheVerKey, 0, String.valueOf(new Date().getTime()));
		}
		RunModeService runModeService = (RunModeService) ServiceFactory.getService(RunModeService.class);
		runModeService.removeCache("entity");
	}

	private void clearParameterCache(EntityMetadata metadata) {
		String modelType = metadata.getModelType();
		if ("ParameterFormModel_application".equals(modelType)) {
			String formKey = metadata.getKey();
			ParamPublishObject pO = ParameterReader.getParameterObjByFormId(formKey);
			if (pO != null) {
				pO.getCloudId();
				pO.getAppId();
			}
		}
	}

	/**
	 * Clears the ORM caches of the form-design, entity-design and main entity-info tables as a
	 * whole. The number argument plays no part.
	 */
	private void clearBizObjectCache(String number) {
		DataEntityCacheManager cacheManager;
		cacheManager = new DataEntityCacheManager("t_meta_formdesign");
		cacheManager.removeByDt();

		cacheManager = new DataEntityCacheManager("t_meta_entitydesign");
		cacheManager.removeByDt();

		cacheManager = new DataEntityCacheManager("t_meta_mainentityinfo");
		cacheManager.removeByDt();
	}

	/**
	 * Finds the number for the id, deletes its main entity-info row, and marks every table row for
	 * that number as deleted through an update with primary-key snapshots. It then deletes the
	 * bill types registered for that number in their own requiresNew transaction, and clears the
	 * form and entity caches.
	 */
	public void delete(String id) {

		String billNumber = MetadataDao.getNumberById(id);

		// 删除实体信息
		List<EntityTableInfo> infos = loadDetailEntityInfos(billNumber);
		Object[] pkids = new Object[infos.size()];
		int i = 0;
		for (EntityTableInfo obj : infos) {
			obj.setDeleted(true);
			pkids[i++] = obj.getEntryid();
		}
		BusinessDataWriter.delete(getMainEntityInfoType(), new Object[] { billNumber });
		if (!infos.isEmpty()) {
			DataEntityType entityInfoType = (DataEntityType) OrmUtils.getDataEntityType(EntityTableInfo.class);
			for (EntityTableInfo obj : infos) {
				PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
				pkSnapshotSet.Snapshots.add(PkSnapshotFactory.createDataEntitiesSnapshot(entityInfoType, obj));
				entityInfoType.setPkSnapshot(obj, pkSnapshotSet);
			}
			BusinessDataWriter.update(entityInfoType, infos.toArray());
		}

		try (TXHandle txp = TX.requiresNew()) {
			try {
				// 删除billtype billtypeentry的数据
				Long[] billTypePkIds = BillTypeQueryHelper.queryAllBillTypeID(billNumber);
				if (billTypePkIds.length > 0) {
					MainEntityType billTypeType = EntityMetadataCache.getDataEntityType("bos_billtype");
					BusinessDataWriter.delete(billTypeType, billTypePkIds);
				}
			} catch (Throwable e) {
				txp.markRollback();
				throw e;
			}
		}
		clearExtendMetaCache(billNumber, id);
	}

	/**
	 * Works only for runtime reads with a non-empty list. It removes the last element from the
	 * caller's list and uses the rest as extra keys, so ["a","b","id1"] gives id "id1" and keys
	 * ["a","b"], and the caller's list is one element shorter afterwards.
	 */
	public void fillMetaTerm(AbstractMetadata meta, IDataEntityType designerMetaType, boolean runtime,
			List<String> ids) {
		if (!runtime)
			return;
		if (ids.isEmpty())
			return;
		String id = ids.remove(ids.size() - 1); // 最后一个元素是字符串类型的id
		Map<String, Map<String, Object>> localeData = MetadataDao.loadFullMetaTerm(designerMetaType, id,
				ids.toArray(new String[] {}));
		meta.fillTermRes(localeData);
	}

	/**
	 * Clears the same caches as the form branch of clearCache and the entity type's local cache,
	 * but works from a bill number and form id, because the metadata object is gone after delete.
	 */
	private void clearExtendMetaCache(String billNumber, String formId) {

		String mobKey = String.format("%s_mob", billNumber);
		String filterKey = String.format("%s_filter", billNumber);

		MetaCacheUtils.removeDistributeCache(new String[] { billNumber });
		EntityMetadataCache.removeDataEntityTypeLocalCache(billNumber);

		FormMetadataCache.removeLocalCache(billNumber);
		FormMetadataCache.removeLocalCache(mobKey);
		FormMetadataCache.removeLocalCache(filterKey);

		MetaCacheUtils.removeDistributeCache(formId, "formnumber", 0);

		String cacheVerKey = CacheType.getCacheVersionKey(billNumber);
		MetaCacheUtils.putDistributeCache(billNumber, cacheVerKey, 0, String.valueOf(new Date().getTime()));
	}

	/**
	 * First reads the (fnumber, fkey, ftype) triples of the rows with this fid, then batch-deletes
	 * by those triples. Rows under another fid that share a triple are removed as well. When
	 * nothing matches, no delete runs.
	 */
	private void deleteRuntimeMeta(IDataEntityType runtimeMetaType, String id) {
		final List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(runtimeMetaType.getDBRouteKey());
		String sql = "select fnumber, fkey, ftype from " + runtimeMetaType.getAlias() + " where fid = ? ";
		SqlParameter idParam = new SqlParameter("FID", java.sql.Types.VARCHAR, id);
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String number = rs.getString(1);
					String key = rs.getString(2);
					int type = rs.getInt(3);
					SqlParameter[] params = new SqlParameter[] {
							new SqlParameter("FNUMBER", java.sql.Types.VARCHAR, number),
							new SqlParameter("FKEY", java.sql.Types.VARCHAR, key),
							new SqlParameter("FTYPE", java.sql.Types.INTEGER, type) };
					sqlParams.add(params);
				}
				return true;
			}
		};
		DB.query(dbRoute, sql, new SqlParameter[] { idParam }, action);
		if (!sqlParams.isEmpty()) {
			String deleteSql = DELETE_FROM + runtimeMetaType.getAlias()
					+ " where fnumber = ? and fkey = ? and ftype = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}

	}

	/**
	 * Reads the ids of the permission rows tied to this entity id and deletes them one parameter
	 * set per id in a batch. When nothing matches, no delete runs.
	 */
	private void deletePermFunction(IDataEntityType permMetaType, String entityId) {
		final List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(permMetaType.getDBRouteKey());
		String sql = SELECT_SQL + permMetaType.getAlias() + " where FDEntityTypeId = ? ";
		SqlParameter entityIdParam = new SqlParameter("FDEntityTypeId", java.sql.Types.VARCHAR, entityId);
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String id = rs.getString(1);
					SqlParameter[] params = new SqlParameter[] { new SqlParameter("FID", java.sql.Types.VARCHAR, id) };
					sqlParams.add(params);
				}
				return true;
			}
		};
		DB.query(dbRoute, sql, new SqlParameter[] { entityIdParam }, action);
		if (!sqlParams.isEmpty()) {
			String deleteSql = DELETE_FROM + permMetaType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}

	/**
	 * Same select-then-batch-delete pattern, keyed on FBizObjId.
	 */
	private void deletePublishApp(IDataEntityType publishAppMetaType, String entityNumber) {
		final List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(publishAppMetaType.getDBRouteKey());
		String sql = SELECT_SQL + publishAppMetaType.getAlias() + " where FBizObjId = ? ";
		SqlParameter entityNumberParam = new SqlParameter("FBizObjId", java.sql.Types.VARCHAR, entityNumber);
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String id = rs.getString(1);
					SqlParameter[] params = new SqlParameter[] { new SqlParameter("FID", java.sql.Types.VARCHAR, id) };
					sqlParams.add(params);
				}
				return true;
			}
		};
		DB.query(dbRoute, sql, new SqlParameter[] { entityNumberParam }, action);
		if (!sqlParams.isEmpty()) {
			String deleteSql = DELETE_FROM + publishAppMetaType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}

	/**
	 * Ids are read as longs and bound as BIGINT for the batch delete, unlike the string ids of the
	 * other helpers.
	 */
	private void deleteRefObjectType(IDataEntityType refObjectType, String entityNumber) {
		final List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(refObjectType.getDBRouteKey());
		String sql = SELECT_SQL + refObjectType.getAlias() + " where FObjectTypeId = ? ";
		SqlParameter entityNumberParam = new SqlParameter("FObjectTypeId", java.sql.Types.VARCHAR, entityNumber);
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					Long id = rs.getLong(1);
					SqlParameter[] params = new SqlParameter[] { new SqlParameter("FID", java.sql.Types.BIGINT, id)};
					sqlParams.add(params);
				}
				return true;
			}
		};
		DB.query(dbRoute, sql, new SqlParameter[] { entityNumberParam }, action);
		if (!sqlParams.isEmpty()) {
			String deleteSql = DELETE_FROM + refObjectType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}

	/**
	 * Finds entity-info rows of the same main entity id but a different number that already use
	 * one of the new table ids, and deletes them by FENTRYID. Table ids [7, 9], for example, build
	 * "FTableId in (?,?)". Rows of the current number are kept. The list must hold at least one
	 * id.
	 */
	private void deleteDuplicateTableId(IDataEntityType entityInfoType, String entityId, String id,
			List<Long> tableIds) {
		StringBuilder sql = new StringBuilder();
		sql.append("select FENTRYID from ").append(entityInfoType.getAlias());
		sql.append(" where FMainEntityId = ? and FId != ? and FTableId in (?");
		List<SqlParameter> params = new ArrayList<>(INIT_CAPACITY);
		params.add(new SqlParameter(":FDENTITYID", java.sql.Types.VARCHAR, entityId));
		params.add(new SqlParameter(":FId", java.sql.Types.VARCHAR, id));
		params.add(new SqlParameter(":FTableId0", java.sql.Types.BIGINT, tableIds.get(0)));
		for (int i = 1; i < tableIds.size(); i++) {
			params.add(new SqlParameter(":FTableId" + tableIds.get(i).toString(), java.sql.Types.BIGINT, tableIds.get(i)));
			sql.append(",?");
		}
		sql.append(")");
		final List<Object[]> sqlParams = new ArrayList<>();
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String id = rs.getString(1);
					SqlParameter[] params = new SqlParameter[] { new SqlParameter("FENTRYID", java.sql.Types.VARCHAR, id)};
					sqlParams.add(params);
				}
				return true;
			}
		};
		DB.query(DBRoute.meta, sql.toString(), params.toArray(new SqlParameter[0]), action);
		if (!sqlParams.isEmpty()) {
			String deleteSql = DELETE_FROM + entityInfoType.getAlias() + " where FENTRYID = ?";
			DB.executeBatch(DBRoute.meta, deleteSql, sqlParams);
		}
	}

	/*
	 * 从运行时元数据中读取元数据
	 */
	private AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		// Reads with a group-aware reader first. If nothing is found and a non-default group is
		// active, it retries with a reader that has no group set, so design metadata that exists
		// only in the default tables is still found. It returns null if both reads miss.
		MetadataReader reader = new MetadataReader();
		reader.setAppGroup(appGroup);
		AbstractMetadata meta;

		if (category == MetaCategory.Entity) {
			meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			if (meta == null && isGray()) {
				// 如果灰度库读取不到数据，切换到普通环境查询
				reader = new MetadataReader();
				meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			}
		} else {
			meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class), true);
			if (meta == null && isGray()) {
				// 如果灰度库读取不到数据，切换到普通环境查询
				reader = new MetadataReader();
				meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class), true);
			}
		}
		return meta;
	}

	/**
	 * 根据分组配置自动更换为灰度表
	 */
	protected IDataEntityType getGrayDataEntityType(final IDataEntityType dataEntityType) {
		// A blank group or "defaultGroup" returns the given type itself. Any other group returns a
		// clone whose alias carries the group suffix. RuntimeFormMeta's table with group "g1"
		// becomes its alias plus "_g1".
		if (StringUtils.isBlank(appGroup) || "defaultGroup".equals(appGroup))
			return dataEntityType;
		else {
			IDataEntityType det;
			try {
				det = (IDataEntityType) dataEntityType.clone();
			} catch (CloneNotSupportedException e) {
				throw new KDException(e, BosErrorCode.bOS, new Object[] { e.getMessage() });
			}
			det.setAlias(getGrayTableName(det.getAlias()));
			return det;
		}
	}

	/**
	 * 根据分组配置获取带分组的表名，便于切换
	 */
	private String getGrayTableName(String tabName) {
		// The table name plus "_" plus the group. "T_META_MAINENTITYINFO" with group "g1" gives
		// "T_META_MAINENTITYINFO_g1". A blank group or "defaultGroup" leaves the name unchanged.
		if (StringUtils.isBlank(appGroup) || "defaultGroup".equals(appGroup))
			return tabName;
		else
			return String.format("%s_%s", tabName, appGroup);
	}

	/**
	 * True exactly when getGrayTableName would add a suffix.
	 */
	private boolean isGray() {
		return StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup);
	}
	
	/**
	 * Returns a new NoCodeAlterTableUtil on each call. Subclasses can override it to supply a
	 * different table builder for builderSchema and createNameVersionTable.
	 */
	protected NoCodeAlterTableUtil getAlterTableUtil() {
		return new NoCodeAlterTableUtil();
	}
}
