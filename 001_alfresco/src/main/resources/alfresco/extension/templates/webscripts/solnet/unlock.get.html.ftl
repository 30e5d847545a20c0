<html>
<head><title>Unlock a node</title></head>
<body>
<h1>Unlock a node</h1>
<form method="post" action="/alfresco/service/solnet/unlock">
	<label>Node path <input type="text" name="nodePath" size="80"/></label>
	<input type="submit" value="Unlock"/>
</form>
</body>
</html>
