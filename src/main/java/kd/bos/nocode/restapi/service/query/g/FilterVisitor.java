/*
 * Turns a filter expression of the form (field, operator, value), joined with AND or OR and
 * grouped by parentheses, into a QFilter. Parse lexes and parses the text with the grammar's lexer
 * and parser, then walks the tree. visitExp recurses through logic and parenthesis nodes and sends
 * each comparison to newFilter. newFilter looks the field up as a property of the entity in the
 * thread-local mainEntityType and lets that property's parser strategy build the condition. The
 * thread-local must be set on the calling thread before parsing, because the property lookup reads
 * it. The build helpers and replaceQuotes are static and touch no visitor state.
 */
package kd.bos.nocode.restapi.service.query.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategy;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategyFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStream;

/**
 * 基于Antlr4生成的语法，将无代码前端查询表达式解析为QFilter
 * 基本格式:
 *  (field, Operator, value)，可用 AND | OR 组合，也可使用括号
 */
public class FilterVisitor extends GBaseVisitor<QFilter> {

    //当前线程解析时用于定位属性的主实体类型
    public static final ThreadLocal<MainEntityType> mainEntityType = new ThreadLocal<>();

    private static Log log = LogFactory.getLog(FilterVisitor.class);

    /**
     * Maps each two-letter operator code to its comparison symbol; CS and BG both map to like, so
     * the symbol alone does not tell contains apart from prefix matching.
     */
    public static final HashMap<String, String> operators = new HashMap<String, String>() {

        private static final long serialVersionUID = 1L;
        {
            this.put("EQ", "=");
            this.put("NQ", "!=");
            this.put("BT", ">");
            this.put("LT", "<");
            this.put("BQ", ">=");
            this.put("LQ", "<=");
            this.put("IN", "in");
            this.put("NI", "not in");
            this.put("CS", "like");
            this.put("BG", "like");
            this.put("NC", "not like");
        }
    };
    /**
     * Holds the same codes as operators, with localized labels loaded through ResManager; the
     * LinkedHashMap keeps them in declaration order for anyone listing them.
     */
    public static final Map<String, String> operatorsDesc = new LinkedHashMap<String, String>() {

        private static final long serialVersionUID = 1L;
        {
            this.put("EQ", ResManager.loadKDString("等于", "FilterVisitor_0", "bos-nocode-service", new Object[0]));
            this.put("NQ", ResManager.loadKDString("不等于", "FilterVisitor_1", "bos-nocode-service", new Object[0]));
            this.put("BT", ResManager.loadKDString("大于", "FilterVisitor_2", "bos-nocode-service", new Object[0]));
            this.put("LT", ResManager.loadKDString("小于", "FilterVisitor_3", "bos-nocode-service", new Object[0]));
            this.put("BQ", ResManager.loadKDString("大于等于", "FilterVisitor_4", "bos-nocode-service", new Object[0]));
            this.put("LQ", ResManager.loadKDString("小于等于", "FilterVisitor_5", "bos-nocode-service", new Object[0]));
            this.put("IN", ResManager.loadKDString("在...之中", "FilterVisitor_6", "bos-nocode-service", new Object[0]));
            this.put("NI", ResManager.loadKDString("不在...之中", "FilterVisitor_7", "bos-nocode-service", new Object[0]));
            this.put("CS", ResManager.loadKDString("模糊匹配-包含", "FilterVisitor_8", "bos-nocode-service", new Object[0]));
            this.put("BG", ResManager.loadKDString("前缀模糊匹配-包含", "FilterVisitor_9", "bos-nocode-service", new Object[0]));
            this.put("NC", ResManager.loadKDString("模糊匹配-不包含", "FilterVisitor_10", "bos-nocode-service", new Object[0]));
        }
    };

    List<QFilter> filters = new ArrayList<>();

    /**
     * Copies the collected filters into a new array sized to the list.
     */
    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[filters.size()]);
    }

    /**
     * 将输入的Filter DSL 表达式解析成最基本的QFilter
     *
     * @param exp
     * @return
     */
    public static QFilter Parse(String exp) {
        CharStream stream = new ANTLRInputStream(exp);
        GLexer lexer = new GLexer(stream);
        TokenStream tokens = new CommonTokenStream(lexer);
        GParser parser = new GParser(tokens);
        // The parse tree must be built, because the visitor walks it afterwards.
        parser.setBuildParseTree(true);
        GParser.ParseContext ctx = parser.parse();
        // A fresh visitor on each call keeps compare_filters from mixing entries between parses;
        // only the result of visiting the filterExp rule is returned.
        return new FilterVisitor().visitFilterExp(ctx.filterExp());
    }

    /**
     *
     * @param ctx
     * @return
     */
    @Override
    public QFilter visitExp(GParser.ExpContext ctx) {
        //从ctx中获取子元素，如果是基本的filter比较则直接生成。
        GParser.Compare_expContext cctx = ctx.compare_exp();
        // An exp node is handled as one of three shapes: a single comparison, two sub-expressions
        // joined by a logic operator, or a parenthesised expression.
        GParser.Logic_operatorContext lctx = ctx.logic_operator();
        if (cctx != null) {
            return visitCompare(cctx);
        } else if (lctx != null) {
            QFilter left = visitExp(ctx.exp(0));
            QFilter right = visitExp(ctx.exp(1));
            // A side naming an unknown field gives no filter; the other side stands alone.
            if (left == null) return right;
            // When both sides are null, right's null is returned, so the null travels upward to
            // the caller.
            if (right == null) return left;
            // Any logic operator without an AND token is treated as OR.
            if (lctx.AND() != null) {
                return left.and(right);
            } else {
                return left.or(right);
            }
        } else if ("(".equals(ctx.getChild(0).getText())) { //括号表达式，解析括号内部
            return visitExp(ctx.exp(0));
        } else {
            throw new RuntimeException("not supported");
        }
    }

    /**
     * Filled by visitCompare_exp with one entry for each comparison met in the default tree walk;
     * visitExp never adds to it.
     */
    List<QFilter> compare_filters = new ArrayList<>();


    /**
     * 由字段名、比较符和值生成QFilter
     *
     * @param ctx
     * @return
     */
    private QFilter visitCompare(GParser.Compare_expContext ctx) {
        // Each part is taken as raw token text, so a quoted value still carries its quotes when it
        // reaches the strategy.
        String fn = ctx.fieldName().getText();
        String compare = ctx.compare_operator().getText();
        String value = ctx.value_exp().getText();
        return newFilter(fn, compare, value);
    }

    /**
     *  按字段对应的属性选择解析策略生成QFilter，找不到属性时返回null
     * @param field
     * @param op
     * @param value
     * @return
     */

    private QFilter newFilter(String field, String op, String value) {

        //为了使用getByProp,将字段转换为属性
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
        //附件字段按附件名称过滤
        if(property instanceof NoCodeAttachmentProp) {
            // The suffix is added only once, so fattach becomes fattach.fbasedataid.name, while a
            // field that already names that path is looked up as given.
            if(!field.contains(".fbasedataid.name")) {
                field += ".fbasedataid.name";
                property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
            }
        }
        // visitExp relies on this null to drop comparisons on unknown fields.
        if (property == null) return null;

        PropParserStrategy filterParserStrategy = PropParserStrategyFactory.getByProp(property);

        // 参数值仍然字符串，留给具体的策略进行处理
        return filterParserStrategy.parse(property, field, op, value);

    }

    /**
     * 对属性路径中每一级前缀都追加exists条件
     * @param property
     * @return
     */
    public static QFilter buildExists(String property) {
        // For a.b.c the result is exists(a.b.c) and exists(a) and exists(a.b); each dot found ends
        // one prefix, and the search resumes just past it.
        QFilter filter = QFilter.exists(property);
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            filter.and(QFilter.exists(property.substring(0, currentDot)));
            currentDot = property.indexOf(".", currentDot + 1);
        }
        return filter;
    }

    /**
     * 属性路径中任一级前缀为空即视为空
     * @param property
     * @return
     */
    public static QFilter buildNull(String property) {
        // OR-ing the prefixes makes a.b.c count as null when a, a.b or a.b.c is null.
        QFilter filter = QFilter.isNull(property);
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            filter.or(QFilter.isNull(property.substring(0, currentDot)));
            currentDot = property.indexOf(".", currentDot + 1);
        }
        return filter;
    }

    /**
     * 属性路径中每一级前缀都不为空
     * @param property
     * @return
     */
    public static QFilter buildNotNull(String property) {
        // The AND mirror of buildNull: a.b.c qualifies only when a, a.b and a.b.c are all not
        // null.
        QFilter filter = QFilter.isNotNull(property);
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            filter.and(QFilter.isNotNull(property.substring(0, currentDot)));
            currentDot = property.indexOf(".", currentDot + 1);
        }
        return filter;
    }

    /**
     * The quote characters that replaceQuotes strips, with single quotes handled before double
     * quotes.
     */
    static String[] stringpack = new String[]{"'", "\""};

    @Override
    public QFilter visitCompare_exp(GParser.Compare_expContext ctx) {
        //如果是基本的filter比较则直接生成。
        compare_filters.add(visitCompare(ctx));
        // After recording the comparison, super continues the default walk over the node's
        // children.
        return super.visitCompare_exp(ctx);
    }

    /**
     * 去除表达式中的单双引号
     *
     * @param value
     * @return
     */
    public static String replaceQuotes(String value) {
        for (String sp : stringpack) {
            // The length check stops a lone quote character from being cut. Because the
            // single-quote pass runs first, '"x"' loses both layers and becomes x, while "'x'"
            // loses only its outer double quotes.
            if (value.length() > 1 && value.startsWith(sp) && value.endsWith(sp))
                value = value.substring(1, value.lastIndexOf(sp));
        }
        return value;
    }


}
