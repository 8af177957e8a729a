<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>${title}</title></head>
<body style="font-family: DejaVu Sans;">
<p>${title}</p>
<table>
<#list rows as row>
<tr><td>${row.name}</td><td>${row.qty}</td></tr>
</#list>
</table>
</body>
</html>
