/*
 * Splits HTML text into lines and cuts out widget blocks, returning one value object per block. A
 * block opens at a line containing the `panel panel-bricky` class. It closes at the first line
 * containing `</div>` after a `$(document).ready(function()` handler has been seen and its
 * `</script>` has passed. Inside the handler, the quoted arguments of an `.update("...")` call
 * identify the widget: the service looks it up by ID, or, without a service, a value object is
 * built from the arguments. Any exception ends parsing, and the widgets collected so far are
 * returned; null or empty content returns null instead of a list.
 */
package com.selnolia.lsc.utils;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;

import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WidgetHtmlParser {

    private Logger log = LogManager.getLogger(WidgetHtmlParser.class);

    private String lineSeparator = System.getProperty("line.separator");

    public List<WidgetMgmtVO> parseWidgets(String content, WidgetMgmtService widgetMgmtService) {
        if (content == null || content.isEmpty()) return null;


        List<WidgetMgmtVO> listVo = Lists.newArrayList();
        try {
            // StringUtils.split treats each character of the separator as a delimiter and drops
            // empty tokens, so a "\r\n" separator splits on either character without producing
            // blank entries.
            String[] arrStr = StringUtils.split(content, lineSeparator);
            String line;
            String templine;

            boolean scriptEnd = false;
            boolean docReadyStart = false;
            StringBuilder widgetContent = null;
            WidgetMgmtVO widgetItem = null;

            for (String s : arrStr) {
                line = s;
                line = line.trim();
                if (line.isEmpty()) continue;

                // A header only opens a block when none is open; lines before the first header are
                // skipped by the next check.
                if (line.contains("class=\"panel panel-bricky\"") && widgetContent == null) { // widget header
                    widgetContent = new StringBuilder();
                }

                if (widgetContent == null) continue;

                // Spaces are removed so that variants such as "ready( function()" still match.
                templine = line.replaceAll(" ", "");
                if (templine.contains("$(document).ready(function()")) {
                    docReadyStart = true;
                }

                // Example: widget.update("w1", "3", "10", "7"); becomes w1,3,10,7, giving ID w1,
                // number 3, group 10 and device 7; a non-numeric group or device becomes -1.
                if (docReadyStart && templine.contains(".update(\"")) {
                    int pos = templine.indexOf("update(");
                    templine = templine.substring(pos + "update(".length());
                    templine = templine.replaceAll("\\);", "");     // 첫번째 파라미터는 '\);'가 필요함
                    templine = templine.replaceAll("\"", "");
                    String[] params = templine.split(",");
                    String widgetId = params[0];
                    if (widgetMgmtService != null) {
                        widgetItem = widgetMgmtService.selectWidgetInfoByWidgetId(widgetId);
                    } else {
                        widgetItem = new WidgetMgmtVO();
                        widgetItem.setWidgetId(params[0]);
                        widgetItem.setWidgetNo(params[1]);
                        widgetItem.setGroupId(NumberUtils.toInt(params[2], -1));
                        widgetItem.setDeviceId(NumberUtils.toInt(params[3], -1));
                    }
                }

                if (docReadyStart && templine.contains("</script>")) {    // script footer
                    scriptEnd = true;
                }

                // The position is taken from the unspaced-stripped line, because the text before
                // and after the end tag is cut from it.
                if (docReadyStart && scriptEnd && templine.contains("</div>")) {    // widget footer
                    int pos = line.indexOf("</div>");
                    String endTagPart = line.substring(0, pos+"</div>".length());
                    String oddPart = line.substring(pos+"</div>".length());

                    widgetContent.append(endTagPart).append(lineSeparator);

                    widgetItem.setWidgetInfo(widgetContent.toString());
                    listVo.add(widgetItem);

                    scriptEnd = false;
                    docReadyStart = false;
                    widgetContent = null;
                    widgetItem = null;

                    // A new header on the same line as a footer starts the next block with that
                    // remainder, without a trailing separator.
                    if (!StringUtils.isEmpty(oddPart) && oddPart.contains("class=\"panel panel-bricky\"")) {
                        widgetContent = new StringBuilder();
                        widgetContent.append(oddPart);
                    }
                } else {
                    // Every other line of an open block, including its header and script lines, is
                    // kept with a separator.
                    widgetContent.append(line).append(lineSeparator);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return listVo;
    }

}
