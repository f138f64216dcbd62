<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>#__ALERT_TITLE__#</title>
</head>
<body style="margin: 0; padding: 0; color: #333; font-family: Helvetica, Arial, sans-serif;">
<div style="display: none;">#__CONTENTS_HEADER_02__#</div>
<table width="100%" style="max-width: 700px; border-collapse: collapse; border-spacing: 0;">
<tr>
    <td style="padding: 20px 0 10px; font-size: 18px; font-weight: bold;">#__ALERT_TITLE__#</td>
</tr>
<tr>
    <td style="padding: 0 0 20px;">#__HEADER__#</td>
</tr>
<tr>
    <td style="padding: 0 0 20px;">#__CONTENTS_HEADER_01__#</td>
</tr>
#__CONTENTS_DATA__#
#__DETAIL_DATA__#
<tr>
    <td style="padding: 20px 0 0;">#__FOOTER__#</td>
</tr>
<tr>
    <td style="padding: 20px 0 0;">#__SIGNATURE__#</td>
</tr>
</table>
</body>
</html>
