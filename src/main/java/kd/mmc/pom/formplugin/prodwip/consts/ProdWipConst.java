package kd.mmc.pom.formplugin.prodwip.consts;

/**
 *
 *
 * 在制根据常量类
 */
public class ProdWipConst {
    /*============字段============*/
    /**
     * 组织
     */
    public static final String FIELD_ORG = "org";

    /**
     * 业务类型
     */
    public static final String FIELD_BIZTYPEMUL = "biztypemul";

    /**
     * 收发类别
     */
    public static final String FIELD_TRANSACTMUL = "transactmul";

    /**
     * 生产订单
     */
    public static final String FIELD_PRODNOMUL = "prodnomul";

    /**
     * 产品编码
     */
    public static final String FIELD_PRODUCTNOMUL = "productnomul";

    /**
     * 模块编码
     */
    public static final String FIELD_MODULENOMUL = "modulenomul";

    /**
     * 模块名称
     */
    public static final String FIELD_MODULENAMEMUL = "modulenamemul";

    /**
     * 项目编码
     */
    public static final String FIELD_PROJECTNOMUL = "projectnomul";

    /**
     * 跟单人
     */
    public static final String FIELD_FOLLOWNOMUL = "follownomul";

    /**
     * 最早核算完工开始日期
     */
    public static final String FIELD_BCTBEGIN = "bctbegin";

    /**
     * 最晚核算完工结束日期
     */
    public static final String FIELD_BCTEND = "bctend";

    /**
     * 最早计划开工开始日期
     */
    public static final String FIELD_PBTBEGIN = "pbtbegin";

    /**
     * 最晚计划开工结束日期
     */
    public static final String FIELD_PBTEND = "pbtend";

    /**
     * 最早计划完工开始日期
     */
    public static final String FIELD_PETBEGIN = "petbegin";

    /**
     * 最晚计划完工结束日期
     */
    public static final String FIELD_PETEND = "petend";

    /**
     * 业务状态
     */
    public static final String FIELD_BIZSTATUS = "bizstatus";

    /**
     * 计划状态
     */
    public static final String FIELD_PLANSTATUS = "planstatus";

    /**
     * 任务状态
     */
    public static final String FIELD_TASKSTATUS = "taskstatus";

    /**
     * 领料状态
     */
    public static final String FIELD_PICKSTATUS = "pickstatus";
    /*============字段============*/

    /*============按钮============*/
    /**
     * 确定
     */
    public static final String BUTTON_BTNOK = "btnok";

    /**
     * 取消
     */
    public static final String BUTTON_BTNCANCEL = "btncancel";
    /*============按钮============*/

    /*============条件映射============*/
    /**
     * 返回条件控件映射
     */
    public static final String[] resultMapping = new String[]{
            FIELD_BIZTYPEMUL,
            FIELD_TRANSACTMUL,
            FIELD_PRODUCTNOMUL,
            FIELD_MODULENOMUL,
            FIELD_PROJECTNOMUL,
            FIELD_FOLLOWNOMUL
    };

    /**
     * 返回条件日期映射
     */
    public static final String[] dateMapping = new String[]{
            FIELD_BCTBEGIN,
            FIELD_BCTEND,
            FIELD_PBTBEGIN,
            FIELD_PBTEND,
            FIELD_PETBEGIN,
            FIELD_PETEND,
    };

    /**
     * 返回条件状态映射
     */
    public static final String[] statusMapping = new String[]{
            FIELD_BIZSTATUS,
            FIELD_PLANSTATUS,
            FIELD_TASKSTATUS,
            FIELD_PICKSTATUS,
    };
    /*============条件映射============*/

    /*============最终dataSet字段============*/
    /**
     * 核对日期
     */
    public static final String FIELD_AUDITDATE = "auditdate";

    /**
     * 核对数量
     */
    public static final String FIELD_CHECKQTY = "checkqty";

    /**
     * 异动数量
     */
    public static final String FIELD_DIFFQTY = "diffqty";

    /**
     * 在制数量
     */
    public static final String FIELD_WIPQTY = "wipqty";
    /*============最终dataSet字段============*/

    /*============按钮============*/
    /**
     * 页面查询数据
     */
    public static final String BARITEM_QUERYDATA = "querydata";

    /**
     * 保存
     */
    public static final String BARITEM_BARSAVE = "save";

    /**
     * 删除
     */
    public static final String BARITEM_DELETE = "delete";
    /*============按钮============*/

    /*============表============*/
    /**
     * 领料出货表
     */
    public static final String TABLE_POMMFORDER = "pom_mftstock";

    /**
     * 表单修改日志
     */
    public static final String TABLE_PRODWIPBILLLOG = "pom_prodwipbill_log";
    /*============表============*/

    /*============字段============*/
    /**
     * 查询字段
     */
    public static final String[] fields = new String[]{
            "orderno"
            , "orderentryid"
            , "stockid"
            , "stockno"
            , "materialmasterid"
            , "childmasterid"
            , "materialno"
            , "materialunit"
            , "sendingqty"
            , "useqty"
            , "wipqty"
            , "entryconfigcode"
            , "childauxproperty"
            , "checkqty"
            , "diffqty"
            , "childauxpropertyinnerid"
    };

    /**
     * 分组字段
     */
    public static final String[] groupByFields = new String[]{
            "billno"
            , "material"
            , "materielmasterid"
            , "e_materialunit"
            , "entryconfigcode"
            , "childauxproperty"
            , "materialno"
    };
    /*============字段============*/
}
