package stubserver; class Accounts { static String handle(String path, java.util.Map<String,String> params, java.util.Map<String,String> headers) { return null; } }
