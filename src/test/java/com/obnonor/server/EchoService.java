package com.obnonor.server;

/** The web service ServerServicesIT deploys in Axis's own server on 127.0.0.1. */
public class EchoService
{
    public String echo(String text)
    {
        return "echo:".concat(text);
    }

    public int add(int a, int b)
    {
        return a + b;
    }
}
