<html>
<head><title>User registry synchronization status</title></head>
<body>
<h1>User registry synchronization status</h1>
<p>State: ${state}</p>
<p>Duration: ${duration} s</p>
</body>
</html>
