<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Inicio</title></head>
<body>
<h1>Inicio</h1>
<% if (request.getUserPrincipal() != null) { %>
<a href="${pageContext.request.contextPath}/j_spring_security_logout">Cerrar sesión</a>
<% } else { %>
<a href="${pageContext.request.contextPath}/login">Iniciar sesión</a>
<% } %>
</body>
</html>
