#!/usr/bin/env python3
"""Stand-in for the open-meteo style forecast and geocoding service that Weather reads.

Answers from a data file of places (stubs/weather_places.json by default):
  GET /v1/forecast?latitude=..&longitude=..[&temperature_unit=fahrenheit&wind_speed_unit=mph]
      the nearest place within 1 degree, as current conditions, hourly entries from this hour on
      and daily entries from today on; 404 when no place is that near.
  GET /v1/search?name=..   the places whose name starts with the text.
Usage: weather_forecast.py [DATAFILE] [PORT]   (port 0 picks a free one; the port is printed first).
Point the app at it with the forecast_url and geocoding_url settings of the "weather" preferences.
"""
import datetime
import json
import os
import sys
from urllib.parse import parse_qs, urlparse

import stub_http

data_file = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'weather_places.json')
with open(data_file) as f:
    PLACES = json.load(f)['places']


def forecast(place, fahrenheit, mph):
    temp = (lambda c: round(c * 9 / 5 + 32, 1)) if fahrenheit else (lambda c: c)
    wind = (lambda k: round(k / 1.609, 1)) if mph else (lambda k: k)
    now = datetime.datetime.now().replace(minute=0, second=0, microsecond=0)
    hours = [now + datetime.timedelta(hours=i) for i in range(len(place['hourly']))]
    days = [now.date() + datetime.timedelta(days=i) for i in range(len(place['daily']))]
    cur = place['current']
    return {
        'latitude': place['latitude'], 'longitude': place['longitude'], 'timezone': place['timezone'],
        'current_units': {'temperature_2m': '°F' if fahrenheit else '°C', 'wind_speed_10m': 'mp/h' if mph else 'km/h'},
        'current': {'time': now.strftime('%Y-%m-%dT%H:%M'), 'temperature_2m': temp(cur['temperature']),
                    'relative_humidity_2m': cur['humidity'], 'weather_code': cur['code'],
                    'wind_speed_10m': wind(cur['wind']), 'is_day': 1 if 7 <= now.hour < 19 else 0},
        'hourly': {'time': [h.strftime('%Y-%m-%dT%H:%M') for h in hours],
                   'temperature_2m': [temp(t) for t, _ in place['hourly']],
                   'weather_code': [c for _, c in place['hourly']],
                   'is_day': [1 if 7 <= h.hour < 19 else 0 for h in hours]},
        'daily': {'time': [d.isoformat() for d in days],
                  'weather_code': [d[0] for d in place['daily']],
                  'temperature_2m_max': [temp(d[1]) for d in place['daily']],
                  'temperature_2m_min': [temp(d[2]) for d in place['daily']],
                  'precipitation_probability_max': [d[3] for d in place['daily']]},
    }


class Handler(stub_http.Handler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == '/v1/forecast':
            lat, lon = float(q.get('latitude', 'nan')), float(q.get('longitude', 'nan'))
            near = [p for p in PLACES if abs(p['latitude'] - lat) <= 1 and abs(p['longitude'] - lon) <= 1]
            if not near:
                return self.json(404, {'error': True, 'reason': 'no data for these coordinates'})
            place = min(near, key=lambda p: (p['latitude'] - lat) ** 2 + (p['longitude'] - lon) ** 2)
            self.json(200, forecast(place, q.get('temperature_unit') == 'fahrenheit', q.get('wind_speed_unit') == 'mph'))
        elif url.path == '/v1/search':
            name = q.get('name', '').strip().lower()
            found = [{'name': p['name'], 'latitude': p['latitude'], 'longitude': p['longitude']}
                     for p in PLACES if name and p['name'].lower().startswith(name)]
            self.json(200, {'results': found} if found else {'generationtime_ms': 0.1})
        else:
            self.json(404, {'error': True})

    def json(self, code, obj):
        self.send(code, 'application/json', json.dumps(obj).encode())


stub_http.serve(Handler, int(sys.argv[2]) if len(sys.argv) > 2 else 0)
