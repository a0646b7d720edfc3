// Stand-in for the framework's vConsole script (stubs/server/data/framework): present so the SDK
// finds console.js in the framework folder; it shows nothing.
