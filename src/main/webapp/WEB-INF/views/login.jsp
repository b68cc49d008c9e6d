<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Iniciar sesión</title></head>
<body>
<h1>Iniciar sesión</h1>
<p class="error">${error}</p>
<form method="post" action="${pageContext.request.contextPath}/j_spring_security_check">
    <label>Correo <input type="email" name="j_username"></label>
    <label>Contraseña <input type="password" name="j_password"></label>
    <button type="submit">Entrar</button>
</form>
</body>
</html>
