/*
 * Writes an SVG icon straight into the servlet response for "/svgs/create_svg" (filled icons) and
 * "/svgs/create_svg_line" (line icons). execute routes by the url, and createSvg validates the
 * svg, color and scale query parameters. It then looks the label up in SvgUtil's filled or line
 * map and parses the markup with dom4j. The helpers edit that element tree in place: the
 * background and scale helpers both append to the root's style attribute, and the fill helper
 * walks all descendants. The edited XML is then streamed out as image/svg+xml.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.enums.ColorEnum;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.util.SvgUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IconServiceQueryImpl implements DirectRestApiService {

    /**
     * Group 1 is "create_svg" or "create_svg_line"; the optional "_line" group is greedy, so
     * "/svgs/create_svg_line" yields "create_svg_line" rather than the shorter match.
     */
    private final static String REGEX = "/svgs/(create_svg(_line)?)";

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    /**
     * Read only by createSvg_old, which checks the final color string against it.
     */
    private final static Pattern RGB = Pattern.compile("^#([A-Fa-f0-9]{6})$");

    public static final String STYLE = "style";

    /**
     * Used with find in doAddBackGroundAttribute. The ".*" is greedy, so a match runs to the last
     * semicolon in the style value.
     */
    public static final String BACKGROUND_COLOR_PATTERN = "background-color:.*;";

    @Override
    public boolean match(String url) {
        return PATTERN.matcher(url).find();
    }

    @Override
    public void execute( RestApiParam<?> param) {
        String url = param.getRequest().getUrl();
        Matcher matcher = PATTERN.matcher(url);
        // find must succeed before group(1) can be read; a url that matched in match() also
        // matches here.
        if (matcher.find()) {
            String router = matcher.group(1);
            switch (router) {
                case "create_svg":
                    createSvg(param, false);
                    break;
                case "create_svg_line":
                    createSvg(param, true);
                    break;
                default: throw new RestApiException("unknown request");
            }
        } else throw new RestApiException("unknown request");
    }

    private static final Pattern RGB_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * One or more digits with an optional one- or two-digit fraction: "1.25" passes, while
     * "1.255", ".5" and "-1" are rejected.
     */
    private static final Pattern SCALE_PATTERN = Pattern.compile("^[0-9]+(\\.[0-9]{1,2})?$");
    /**
     * The label is validated after cleanXSSContent and before any map lookup, so only word
     * characters ever reach the SVG maps.
     */
    private static final Pattern SAFE_LABEL_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");

    private void createSvg(RestApiParam<?> param, boolean isLine) {
        String label = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("svg"));
        if (!SAFE_LABEL_PATTERN.matcher(label).matches()) {
            throw new RestApiException("invalid svg label (only letters/numbers/_ allowed)");
        }

        String color = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("color"));
        ColorEnum colorEnum = ColorEnum.DEF;
        if (StringUtil.isNotEmpty(color)) {
            // A "#" value must be exactly six hex digits, so "#FFF" is rejected, not looked up.
            // Any other text is resolved through ColorEnum.find and replaced by that enum's value.
            if (color.startsWith("#")) {
                if (!RGB_PATTERN.matcher(color).matches()) {
                    throw new RestApiException("invalid RGB color (must be #XXXXXX)");
                }
            } else {
                colorEnum = ColorEnum.find(color);
                if (colorEnum == null) {
                    throw new RestApiException("unknown color");
                }
                color = colorEnum.getValue();
            }
        } else {
            // An empty or missing color falls back to ColorEnum.DEF's value, so color is never
            // empty past this point.
            color = colorEnum.getValue();
        }

        String scale = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("scale"));
        // The default of 0.6 is kept when no scale is sent. The range check runs after the
        // pattern: "0" and "0.00" pass the pattern but fail here, and "12.5" fails the upper bound
        // of 10.
        Double sc  = 0.6;
        if(StringUtil.isNotEmpty(scale)){
            if (SCALE_PATTERN.matcher(scale).matches()) {
                sc = Double.parseDouble(scale);
                if (sc <= 0 || sc > 10) {
                    throw new RestApiException("scale must be 0 < scale \u2264 10");
                }
            } else throw new RestApiException("invalid scale (only 0-99.99 allowed)");
        }
        ImmutableMap<String, String> map;
        if (!isLine) {
            map = SvgUtil.getSvgMap();
        } else {
            map = SvgUtil.getLineSvgMap();
        }
        // Filled and line icons live in separate maps, so a label known in one may be unknown in
        // the other.
        String svg = map.get(label);
        if (svg == null) {
            throw new RestApiException("unknown svg");
        }

        try {
            Document document = DocumentHelper.parseText(svg);
            Element root = document.getRootElement();

            // Filled icons put the color in the root style's background-color, use a fixed 0.6
            // scale and paint every fill white. Line icons take the requested scale and paint fills
            // in the color.
            if (!isLine) {
                // The color is XML-escaped before it goes into the style attribute text.
                String escapedColor = StringEscapeUtils.escapeXml11(color);
                doAddBackGroundAttribute(escapedColor, root);
                doAddScaleAttribute(root, 0.6);
                doReplaceFillAttribute(root.elementIterator(), StringEscapeUtils.escapeXml11("white"));
            } else {
                doAddScaleAttribute(root, sc);
                doReplaceFillAttribute(root.elementIterator(), StringEscapeUtils.escapeXml11(color));
            }

            HttpServletResponse response = RestApiContext.getResponse();
            // The content type and headers are set before getOutputStream and the first write, so
            // they are in place when the body starts.
            response.setContentType("image/svg+xml");
            response.setHeader("Content-Security-Policy", "default-src 'none'; img-src 'self'; style-src 'self'; script-src 'none'");
            response.setHeader("X-Content-Type-Options", "nosniff");
            response.setHeader("X-XSS-Protection", "1; mode=block");
            // Responses may be cached publicly for 30 days (2592000 seconds).
            response.setHeader("Cache-Control", "public,max-age=2592000");

            // The XML is encoded as UTF-8 and copied in 1 KB chunks, with a flush after each
            // chunk. An IOException is wrapped in a RestApiException.
            try (InputStream in = new ByteArrayInputStream(root.asXML().getBytes("UTF-8"));
                 ServletOutputStream out = response.getOutputStream()) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    out.flush();
                }
            } catch (IOException e) {
                throw new RestApiException("write svg failed", e);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as createSvg but checks less up front. The scale is parsed without a
     * pattern and falls back to 0.6 for line icons. A non-"#" color is resolved through ColorEnum,
     * and the final string must match RGB. Streams are closed in finally.
     */
    private void createSvg_old(RestApiParam<?> param, boolean isLine) {
        String color = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("color"));
        String label = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("svg"));
        String scale = StringUtil.cleanXSSContent(param.getRequest().getHttpQueryString().get("scale"));
        Double sc = null;
        if(StringUtil.isNotEmpty(scale)){
            sc = Double.parseDouble(scale);
        }
        ImmutableMap<String, String> map;
        if (!isLine) {
            map = SvgUtil.getSvgMap();
        } else {
            map = SvgUtil.getLineSvgMap();
        }
        String svg = map.get(label);

        InputStream in = null;
        ServletOutputStream out = null;
        try {
            ColorEnum c = ColorEnum.DEF;
            if (!color.startsWith("#")) {
                c = ColorEnum.find(color);
            }
            if (svg == null || c == null) {
                throw new RestApiException("unknown svg or color");
            }
            // A "#" color leaves the enum at DEF, so the caller's hex string is kept. A named
            // color is replaced by its enum value.
            if (c != ColorEnum.DEF) {
                color = c.getValue();
            }

            if (!RGB.matcher(color).matches()) {
                throw new RestApiException("invalid color");
            }

            Document document = DocumentHelper.parseText(svg);
            Element root = document.getRootElement();

            if (!isLine) {
                doAddBackGroundAttribute(color, root);
                doAddScaleAttribute(root,0.6);
                doReplaceFillAttribute(root.elementIterator(), "white");
            } else {
                if(sc!=null){
                    doAddScaleAttribute(root,sc);
                }else {
                    doAddScaleAttribute(root,0.6);
                }
                doReplaceFillAttribute(root.elementIterator(), color);
            }

            String xml = root.asXML();

            in = new ByteArrayInputStream(xml.getBytes());

            out = RestApiContext.getResponse().getOutputStream();
            RestApiContext.getResponse().setContentType("image/svg+xml");
            RestApiContext.getResponse().setHeader("Cache-Control", "public,max-age=2592000");

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                out.flush();
            }
        } catch (IOException | DocumentException e) {
            throw new RestApiException(e);
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
            }
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Sets the background color in the root's style attribute. With no style it produces
     * "background-color: #123456;". With "fill:none" it adds the missing semicolon and appends,
     * giving "fill:none;background-color: #123456;".
     */
    private void doAddBackGroundAttribute(String colorValue,Element root){
        Attribute style = root.attribute(STYLE);
        String value = null;
        if(style!=null){
            value = style.getValue();
        }
        if(StringUtil.isEmpty(value)){
            value = "background-color: "+ colorValue +";";
        }else {
            assert value != null;
            if(!value.endsWith(";")){
                value+=";";
            }
            // Any existing background-color clause is cut out before the new one is appended, so
            // the style holds a single background-color.
            Pattern pattern = Pattern.compile(BACKGROUND_COLOR_PATTERN);
            Matcher matcher = pattern.matcher(value);
            if(matcher.find()){
                String group = matcher.group();
                value = value.replace(group,"");
            }
            value += "background-color: "+ colorValue +";";
        }
        root.setAttributeValue(STYLE,value);
    }

    /**
     * Appends a transform after whatever style is already there, without removing an earlier
     * transform. After the background step, "background-color: #123456;" becomes
     * "background-color: #123456;transform:scale(0.6);".
     */
    private void doAddScaleAttribute(Element root,double scale){
        Attribute style = root.attribute(STYLE);
        String value = null;
        if(style!=null){
            value = style.getValue();
        }
        if(StringUtil.isEmpty(value)){
            value = "transform:scale(" + scale + ");";
        }else {
            assert value != null;
            if(!value.endsWith(";")){
                value+=";";
            }
            value += "transform:scale(" + scale + ");";
        }
        root.setAttributeValue(STYLE,value);
    }

    /**
     * Recurses depth-first through every descendant and overwrites only fill attributes that
     * already exist; no fill is added. Callers pass root.elementIterator(), so the root element's
     * own fill is left unchanged.
     */
    private void doReplaceFillAttribute(Iterator<Element> iterator, String color) {
        while (iterator.hasNext()) {
            Element e = iterator.next();
            Attribute fill = e.attribute("fill");
            if (fill != null) {
                fill.setValue(color);
            }
            doReplaceFillAttribute(e.elementIterator(), color);
        }
    }

}
