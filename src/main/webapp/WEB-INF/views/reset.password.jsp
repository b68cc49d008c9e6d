<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Nueva contraseña</title></head>
<body>
<h1>Nueva contraseña</h1>
<% if (Boolean.TRUE.equals(request.getAttribute("valid"))) { %>
<form method="post" action="${pageContext.request.contextPath}/reset/password">
    <input type="hidden" name="rk" value="<%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(request.getAttribute("rk"))) %>">
    <label>Contraseña <input type="password" name="p"></label>
    <button type="submit">Guardar</button>
</form>
<% } else { %>
<p>Este enlace ya no es válido. Solicita uno nuevo.</p>
<% } %>
</body>
</html>
