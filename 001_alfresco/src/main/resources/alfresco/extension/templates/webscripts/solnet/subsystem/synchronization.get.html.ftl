<html>
<head><title>User registry synchronization</title></head>
<body>
<h1>User registry synchronization</h1>
<form method="post" action="/alfresco/service/solnet/subsystem/synchronization">
	<label><input type="checkbox" name="fullSync" value="true"/> full synchronization</label>
	<input type="submit" value="Start"/>
</form>
</body>
</html>
