// Stand-in for the framework's service script (stubs/server/data/framework): the real framework is
// an engine that runs the applet's logic and is not rebuilt here. This file only exists so the SDK
// finds it where the service page it writes (service/service.html) loads "../script/service.js".
// No JS runs under Robolectric: tests and the example publish custom_event_serviceStart and
// custom_event_serviceReady themselves, with the applet's app-config.json as the framework would.
